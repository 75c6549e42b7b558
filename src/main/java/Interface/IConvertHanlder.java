package Interface;

/**
 * 转换器接口
 */
public interface IConvertHanlder<T> extends ITalkBase<T>{

}
