package com.xiaomi.mipush.sdk;

/**
 * Stands in for MiPush's MiPushMessage (the MiPush SDK is served by no registry here): a pushed
 * message as PushMessageReceiver hands it on.
 */
public class MiPushMessage {
    /**
     * Never set here, so always null.
     */
    private String content;
    private String topic;
    private String alias;
    private String userAccount;

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
