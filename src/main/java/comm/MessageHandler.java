/*
 * Passes the IM message service's add, change and remove pushes to a caller-supplied handler, one
 * list per push. The service is fetched when the instance is created, and each listenMessage call
 * registers one more listener.
 */
package comm;

import Interface.IMessageHandler;

import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;

import java.util.List;

public class MessageHandler {

	private MessageService msgService = IMEngine
			.getIMService(MessageService.class);

	public void listenMessage(final IMessageHandler<Message> handler) {
		msgService.addMessageListener(new MessageListener() {

			/**
			 * 新增消息推送
			 * 
			 * @param list
			 *            新增的消息
			 */
			@Override
			public void onAdded(List<Message> list, DataType dataType) {
				// The DataType argument is dropped, so the handler sees only the list.
				handler.add(list);
			}

			/**
			 * 消息字段改变时触发
			 *
			 * @param list
			 *            变更的消息
			 */
			@Override
			public void onChanged(List<Message> list) {
				handler.change(list);
			}

			/**
			 * 消息被删除推送
			 *
			 * @param list
			 *            消息列表
			 */
			@Override
			public void onRemoved(List<Message> list) {
				handler.remove(list);
			}
		});

	}

}
