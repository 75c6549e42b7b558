package Interface;

import java.util.List;

/**
 * 消息转发者连接口
 */
public interface IMessageHandler<T> extends ITalkBase<T>{
	/**
	 * 改变连接对象的列表
	 */
	public void change(List<T> list);
}
