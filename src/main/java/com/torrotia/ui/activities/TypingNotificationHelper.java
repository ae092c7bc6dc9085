/*
 * Delays a typing notification for one conversation. The first notifyUserTyping call schedules one
 * send on a Handler, and later calls are ignored until that send fires or resetHelper runs. The
 * scheduled task sends either a one-to-one or a group message depending on the type, records the
 * send time and clears the started flag so the next call can schedule again.
 */
package com.torrotia.ui.activities;

import android.os.Handler;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.groups.GroupsModel;

public class TypingNotificationHelper {

    public TypingNotificationHelper(final String convUri, final int type) {
        mType = type;
        mConvUri = convUri;
    }

    private final AppModel model = Alaska.getModel();

    /**
     * Bound to the looper of the thread that builds the helper, so the delayed send runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private boolean mIsStarted = false;
    private final String mConvUri;
    private long mLastTimeTypingNotificationSent = -1L;
    private final int mType;

    public void notifyUserTyping() {
        // if it's already started -> do nothing
        if (!mIsStarted) {
            mIsStarted = true;
            // Type 0 is a one-to-one chat, anything else a group chat
            mHandler.postDelayed(mNotifyUserTyping, mType == 0 ? 5000L : 10000L);
        }
    }

    public void resetHelper() {
        mHandler.removeCallbacks(mNotifyUserTyping);
        mIsStarted = false;
        mLastTimeTypingNotificationSent = -1L;
    }

    /**
     * Cancels a pending send but leaves mIsStarted unchanged, so while it is set, notifyUserTyping
     * schedules nothing until resetHelper clears it.
     */
    public void stopNotifier() {
        if (mIsStarted) {
            mHandler.removeCallbacks(mNotifyUserTyping);
        }
    }

    /**
     * Returns -1 before the first send and after resetHelper; otherwise the
     * System.currentTimeMillis value recorded at the last send.
     */
    public long getLastTimeTypingNotification() {
        return mLastTimeTypingNotificationSent;
    }

    private final Runnable mNotifyUserTyping = new Runnable() {
        
        public void run() {
            mHandler.removeCallbacks(mNotifyUserTyping);
            if (mType == 0) {
                model.getBbmds().send(BbmdsModel.Msg.typingNotification(mConvUri, true));
            } else {
                model.getGroups().send(GroupsModel.Msg.groupConversationTypingStarted(mConvUri));
            }
            mLastTimeTypingNotificationSent = System.currentTimeMillis();
            // Clearing the flag after sending lets the next keystroke schedule a fresh delayed
            // send.
            mIsStarted = false;
        }
    };
}
