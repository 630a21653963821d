/*
 * Handles push broadcasts by their action: registration and custom messages are only logged,
 * received notifications have their title, alert and extras logged, and opened notifications
 * launch a screen. For an opened notification the extras JSON is read for a "URL" field. A URL
 * containing "http" opens WebViewActivity, with the stored user's ref id appended when there is
 * one. Any other notification opens MainActivity, but only if a user is stored. The bundle,
 * possibly rewritten, is passed on as the new activity's extras.
 */
package com.belvivo.dataschool;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

    private static final String logTag = JPushReceiver.class.getSimpleName();

    private NotificationManager notificationManager;

    /**
     * Only logs the notification's title, alert text and extras string from the bundle.
     */
    private void logNotificationExtras(Context context, Bundle bundle) {
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        Logger.logWarn(logTag, " title : " + title);
        String message = bundle.getString("cn.jpush.android.ALERT");
        Logger.logWarn(logTag, "message : " + message);
        String extrasStr = bundle.getString("cn.jpush.android.EXTRA");
        Logger.logWarn(logTag, "extras : " + extrasStr);
    }

    private void openNotification(Context context, Bundle bundle) {
        Intent mainIntent = null;
        String extrasStr = bundle.getString("cn.jpush.android.EXTRA");
        JSONObject jsonObject;
        String url;
        try {
            // If the extras are missing or not valid JSON, the catch logs it and no activity is
            // opened.
            jsonObject = new JSONObject(extrasStr);
            url = jsonObject.optString("URL");
        }catch (Exception ex){
            Logger.logInfoWithThrowable(logTag, "Unexpected: extras is not a valid json", ex);
            return;
        }
        // The URL must be non-empty and contain "http" somewhere; otherwise the notification is
        // routed to MainActivity.
        if (!TextUtils.isEmpty(url) && url.contains("http")) {
            UserInfo user = AppStorage.getUserInfo(context);
            if (user != null) {
                if (!TextUtils.isEmpty(user.getUserRefId())) {
                    // Append the logged-in user's id as a query parameter of the pushed URL
                    try {
                        String newUrl;
                        // The id is appended with "&" when a query string exists and with "?"
                        // otherwise, so "page?b=1" becomes "page?b=1&UserRefId=U1" and "page"
                        // becomes "page?UserRefId=U1".
                        if (url.contains("?")) {
                            newUrl = url + "&UserRefId=" + user.getUserRefId();
                        } else {
                            newUrl = url + "?UserRefId=" + user.getUserRefId();
                        }
                        jsonObject.put("URL", newUrl);
                        // The rewritten JSON replaces the extras string in the bundle, which
                        // becomes the web view's extras below.
                        bundle.putString("cn.jpush.android.EXTRA", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.logErrorMessage(logTag, e.toString());
                    }
                }
            }
            // The web view opens even with no stored user or ref id; in that case the URL is left
            // as it came.
            mainIntent = new Intent(context, WebViewActivity.class);
        } else {
            if(AppStorage.getUserInfo(context) == null){
                return;
            }
            mainIntent = new Intent(context, MainActivity.class);
        }
        mainIntent.putExtras(bundle);
        // NEW_TASK is needed because a receiver's context is not an activity and cannot start one
        // into an existing task.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched once per receiver instance, on the first broadcast it gets.
        if(notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras();
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            Logger.logWarn(logTag, "JPush用户注册成功");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Logger.logWarn(logTag, "接受到推送下来的自定义消息");
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Logger.logWarn(logTag, "接受到推送下来的通知");
            logNotificationExtras(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Logger.logWarn(logTag, "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
            Logger.logWarn(logTag, "Unhandled intent - " + intent.getAction());
        }
    }
}
