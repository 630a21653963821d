/*
 * Opens a WebViewFragment from push-notification extras. The JSON string extra supplies a URL, and
 * the notification title is copied next to it into the bundle given to the fragment. If the extras
 * are missing or the parse fails, the error is logged and the activity closes.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.json.JSONObject;

public class WebViewActivity extends CommonActivity {
    private static final String TAG=WebViewActivity.class.getSimpleName();
    @Override
    public void onResponse(Message msg, ServerResponse response) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_only);
        //从intent拉到extra数据中提取URL，添加到bundle里面
        Bundle bundle = getIntent().getExtras();
        try {
            // Null extras, or a string that fails to parse as JSON, throw inside this try and end
            // in the catch, which finishes the activity.
            String extra=bundle.getString("cn.jpush.android.EXTRA");
            //取出url添加到bundle中
            JSONObject jsonObject=new JSONObject(extra);
            // optString does not throw when URL is absent, so such a notification still opens the
            // fragment.
            String url=jsonObject.optString("URL");
            bundle.putString("url",url);
            //把标题也添加到bundle中
            String title=bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            // The original extras stay in the bundle, with "url" and "title" added beside them.
            bundle.putString("title",title);
            showFragment(bundle);
        }catch (Exception ex){
            Logger.logInfoWithThrowable(TAG,"Unexpected: extras is not a valid json",ex);
            finish();
        }
    }

    private void showFragment(Bundle extras) {
        Fragment fragment;

        fragment = new WebViewFragment();
        if (extras != null) fragment.setArguments(extras);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
