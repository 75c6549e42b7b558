/*
 * Generic base contract whose implementors take whole lists of items to add or remove.
 */
package Interface;

import java.util.List;

/**
 * 连接口的基类
 */
public interface ITalkBase<T> {
	public void add(List<T> list);//添加连接
	public void remove(List<T> list);//移除连接
}
