/*
 * Reports how creating a conversation went: progress updates, success with the conversation, or an
 * error code and reason.
 */
package Interface;

import com.alibaba.wukong.im.Conversation;

/**
 * 创建会话的回调
 */
public interface ICreateConvert {
	public void handlerSuccess(Conversation conversation);

	public void handlerProcess(Conversation conversation, int progress);

	public void handlerException(String code, String reason);
}
