package com.alibaba.wukong.im;

import android.content.Context;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.auth.SyncTask;
import com.alibaba.wukong.im.base.AppStatusTracker;
import com.alibaba.wukong.im.base.AuthStatusReceiver;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.conversation.ConversationSyncHandler;
import com.alibaba.wukong.im.message.MessageServiceImpl;
import com.alibaba.wukong.im.message.MessageSyncHandler;
import com.alibaba.wukong.im.relation.FollowServiceImpl;
import com.alibaba.wukong.im.relation.FollowSyncHandler;
import com.alibaba.wukong.settings.CloudSettingService;
import com.alibaba.wukong.settings.CloudSettingServiceImpl;
import com.alibaba.wukong.sync.SyncService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM: its services by interface, started once with the SDK.
 */
public class IMEngine {

    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();
    private static boolean sStarted;

    /** The service of the given interface; null before the IM is started. */
    public static <T> T getIMService(Class<T> service) {
        return service.cast(sServices.get(service));
    }

    /**
     * Starts the IM: its context, services and down-sync handlers (with the follow reload when
     * down-sync is too far behind), the receiver that resets the local store when the account
     * changes, and presence, before the first connection.
     */
    public static synchronized void start(Context context) {
        if (sStarted) {
            return;
        }
        sStarted = true;
        IMContext.getInstance().init(context);
        sServices.put(ConversationService.class, ConversationServiceImpl.getInstance());
        sServices.put(MessageService.class, MessageServiceImpl.getInstance());
        sServices.put(CloudSettingService.class, CloudSettingServiceImpl.getInstance());
        SyncTask.registerHandler(new ConversationSyncHandler());
        SyncTask.registerHandler(new MessageSyncHandler());
        sServices.put(FollowService.class, FollowServiceImpl.getInstance());
        SyncTask.registerHandler(new FollowSyncHandler());
        SyncService.getInstance().addSyncEventListener(new FollowServiceImpl.FollowRemarkSyncListener());
        new AuthStatusReceiver(context);
        // Presence needs Doraemon's LIFECYCLE artifact, which the processor start leaves out.
        if (Doraemon.getArtifact("LIFECYCLE") != null) {
            AppStatusTracker.init();
        }
    }
}
