package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * Stands in for JPush's JPushInterface (the JPush SDK is served by no registry here). There is no
 * push service: setAliasAndTags answers on the main looper as the service does on success, code 0.
 */
public class JPushInterface {

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
