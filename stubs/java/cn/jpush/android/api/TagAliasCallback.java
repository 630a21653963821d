package cn.jpush.android.api;

import java.util.Set;

/**
 * Stands in for JPush's TagAliasCallback (the JPush SDK is served by no registry here):
 * the answer to JPushInterface.setAliasAndTags.
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
