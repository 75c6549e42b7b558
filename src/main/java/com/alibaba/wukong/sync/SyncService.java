package com.alibaba.wukong.sync;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.SyncInfo;
import com.alibaba.wukong.auth.SyncMergeTracker;
import com.alibaba.wukong.auth.SyncTask;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.utils.PrefsTools;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs down-sync rounds one at a time (later pushes wait their turn), keeps the signed-in user's
 * sync position on disk, and holds the listeners told when the client is too far behind.
 */
public class SyncService {

    private static SyncService sInstance = new SyncService();

    private final List<SyncEventListener> mListeners = new CopyOnWriteArrayList<SyncEventListener>();
    private final Deque<Object[]> mWaiting = new ArrayDeque<Object[]>();
    private boolean mRunning;

    public static SyncService getInstance() {
        return sInstance;
    }

    public void addSyncEventListener(SyncEventListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeSyncEventListener(SyncEventListener listener) {
        mListeners.remove(listener);
    }

    /** The signed-in user's position (zero before the first sync); null when nobody is signed in. */
    public SyncInfo getSyncInfo() {
        long openId = AuthService.getInstance().getOpenId();
        if (openId == 0) {
            return null;
        }
        SyncInfo info = new SyncInfo();
        String[] parts = PrefsTools.getInstance().getString(key(openId), "0,0;0;0").split("[,;]");
        info.pts = Long.parseLong(parts[0]);
        info.highPts = Long.parseLong(parts[1]);
        info.seq = Long.parseLong(parts[2]);
        info.timestamp = Long.parseLong(parts[3]);
        return info;
    }

    /** Stores the position for the signed-in user; false when there is none to store it for. */
    public boolean updateSyncInfo(SyncInfo info) {
        long openId = AuthService.getInstance().getOpenId();
        if (info == null || openId == 0) {
            return false;
        }
        PrefsTools.getInstance().setString(key(openId), info.toString());
        return true;
    }

    public void startDownSync(SyncPushModel model, ReceiverMessageHandler.AckCallback ack) {
        synchronized (this) {
            if (mRunning) {
                mWaiting.addLast(new Object[] {model, ack});
                return;
            }
            mRunning = true;
        }
        run(model, ack);
    }

    /** The running round ended: the next waiting push, if any, starts. */
    public void endDownSync() {
        Object[] next;
        synchronized (this) {
            next = mWaiting.pollFirst();
            if (next == null) {
                mRunning = false;
                return;
            }
        }
        run((SyncPushModel) next[0], (ReceiverMessageHandler.AckCallback) next[1]);
    }

    private void run(SyncPushModel model, ReceiverMessageHandler.AckCallback ack) {
        SyncInfo current = getSyncInfo();
        if (current == null || model == null) {
            AckUtils.ackFailed(ack, current == null ? "not login" : "model is null");
            endDownSync();
            return;
        }
        SyncTask task = new SyncTask(current.copy());
        task.scheduleFinish();
        if (Utils.booleanValue(model.tooLong)) {
            AckUtils.ackSuccess(ack);
            task.dispatchTooLong(new ArrayList<SyncEventListener>(mListeners));
        } else {
            task.processPushPackage(model.syncPackage, new SyncMergeTracker(ack));
        }
    }

    private static String key(long openId) {
        return "sync_info_" + openId;
    }
}
