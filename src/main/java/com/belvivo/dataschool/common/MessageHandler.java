/*
 * Handler that forwards each Message it receives to a CommonActivity's dispatchResponse. It holds
 * the activity only weakly, so pending messages neither keep it alive nor reach it once it has
 * been collected.
 */
package com.belvivo.dataschool.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageHandler extends Handler {

    private final WeakReference<CommonActivity> activityRef;

    public MessageHandler(CommonActivity activity) {
        this.activityRef= new WeakReference<CommonActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        CommonActivity activity= activityRef.get();
        if (activity != null) {
            activity.dispatchResponse(msg);
        }
    }

}
