/*
 * Handler that forwards each message to its CommonFragment's dispatchMessage, holding the fragment
 * only weakly so queued messages cannot keep it alive.
 */
package com.belvivo.dataschool.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class FragmentHandler extends Handler {

    private final WeakReference<CommonFragment> fragmentRef;

    public FragmentHandler(CommonFragment fragment) {

        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {

        CommonFragment fragment = fragmentRef.get();

        if(fragment != null) {
            fragment.dispatchMessage(msg);
        }
    }
}
