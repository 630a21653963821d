package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stands in for MiPush's MiPushClient (the MiPush SDK is served by no registry here). There is no
 * push service: setAlias registers nothing and no command result follows.
 */
public class MiPushClient {

    public static void setAlias(Context context, String alias, String category) {
    }
}
