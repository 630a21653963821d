/*
 * Full-screen start screen: it hides the status and navigation bars, shows activity_start and
 * posts message 90000 with a 2500 ms delay. onResponse finishes the activity whatever message or
 * response arrives. Back presses are swallowed, so the screen cannot be left early.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class StartActivity extends CommonActivity {
    private static final String TAG=StartActivity.class.getSimpleName();
    @Override
    public void onResponse(Message msg, ServerResponse response) {
        // Ignores msg.what and response, so any message that reaches this method closes the
        // screen.
        finish();
    }

    @Override
    public void onClick(View view) {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_start);
        messageHandler.sendEmptyMessageDelayed(90000,2500);

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning true on both key down and key up consumes the back key before the default
        // handling can close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
