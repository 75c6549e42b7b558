/*
 * Adapts the IM engine's conversation service to the project's own handler interfaces, so callers
 * get conversation creation results and add or remove pushes without touching SDK callbacks. The
 * service is fetched once per instance when its field initializes, so the IM engine must be ready
 * before construction. Each listen call registers one more listener.
 */
package comm;

import Interface.IConvertHanlder;
import Interface.ICreateConvert;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;

import java.util.List;

public class ConvertionHandler {
	private ConversationService conversationService = IMEngine
			.getIMService(ConversationService.class);

	public void createConversation(final ICreateConvert phandler, String title,
			String icon, Message pmsg, int typ, Long... arrID) {

		// Returns at once; success, progress or failure reaches phandler later through this
		// callback.
		conversationService.createConversation(new Callback<Conversation>() {
			@Override
			public void onSuccess(Conversation data) {
				phandler.handlerSuccess(data);
			}

			@Override
			public void onProgress(Conversation data, int progress) {
				phandler.handlerProcess(data, progress);

			}

			@Override
			public void onException(String code, String reason) {
				phandler.handlerException(code, reason);

			}

		}, title, icon, pmsg, typ, arrID);
	}

	public void listenConversationChange() {
		conversationService
				.addConversationChangeListener(new ConversationChangeListener() {
				});

	}

	/**
	 * Forwards both pushed lists unchanged: added conversations to add, removed ones to remove.
	 */
	public void listenConversationAdd(final IConvertHanlder<Conversation> phandler) {
		conversationService
				.addConversationListener(new ConversationListener() {
					/**
					 * 会话被删除推送
					 */
					@Override
					public void onRemoved(List<Conversation> list) {
						phandler.remove(list);
					}

					@Override
					public void onAdded(List<Conversation> list) {
						phandler.add(list);
					}

				});
	}

}
