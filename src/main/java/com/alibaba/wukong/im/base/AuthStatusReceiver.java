/*
 * Listens on the local broadcast bus for login, logout and kickout actions and, on any of them,
 * wipes the per-user IM state. The database is reset and the message, conversation and user caches
 * are cleared, along with the read-task state, so data from one account does not carry over to the
 * next session.
 */
package com.alibaba.wukong.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageReadTask;

public class AuthStatusReceiver {

    public AuthStatusReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.wukong.auth.LOGIN");
        intentFilter.addAction("com.alibaba.wukong.auth.KICKOUT");
        intentFilter.addAction("com.alibaba.wukong.auth.LOGOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(new AuthReceiver(),
                intentFilter);
    }

    class AuthReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Rechecks the action against the same three names the filter holds; any other action
            // leaves state untouched.
            if ("com.alibaba.wukong.auth.LOGIN".equals(action)
                    || "com.alibaba.wukong.auth.LOGOUT".equals(action)
                    || "com.alibaba.wukong.auth.KICKOUT".equals(action)) {
                resetAndClean();
            }
        }

        private void resetAndClean() {
            IMContext.getInstance().resetDatabase();
            IMModule.getInstance().getMessageCache().clear();
            IMModule.getInstance().getConversationCache().clear();
            IMModule.getInstance().getUserCache().clear();
            MessageReadTask.getInstance().reset();
        }
    }
}
