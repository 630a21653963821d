package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Stands in for MiPush's MiPushCommandMessage (the MiPush SDK is served by no registry here): the
 * result of a command such as "register" or "set-alias", with its arguments.
 */
public class MiPushCommandMessage {
    /**
     * Never set here, so always null or 0.
     */
    private String command;
    private List<String> commandArguments;
    private long resultCode;

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
