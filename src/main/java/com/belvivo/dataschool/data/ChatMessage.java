/*
 * Holds one chat message, text or voice. It can be built locally from a type and sender flag or
 * read from JSON, adjusted through setters, and written back with toJson. toJson uses the same
 * keys the JSON constructor reads, so a written message reads back with its fields. The exception
 * is isSelf, which is never serialized and comes back false.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class ChatMessage {
    private static final String TAG = ChatMessage.class.getSimpleName();

    private int messageType;
    private String content;
    private String name;
    private String refId;
    /**
     * These initial values hold for messages made by the two-argument constructor. The JSON
     * constructor replaces icon, showDate, duration and voiceDataType with what it reads, falling
     * back to "", false, 0 and 2.
     */
    private String icon = "";
    private String time;
    private boolean showDate = true;

    private String voiceAmr;
    private double duration = 2;
    private String voiceAmrUrl;
    private int voiceDataType = 2;

    /**
     * Set only by the two-argument constructor or setSelf; JSON input never sets it.
     */
    private boolean isSelf = false;

    /**
     * Leaves content, name, refId, time, voiceAmr and voiceAmrUrl null until setters fill them;
     * toJson then writes voiceAmr as "" and omits the others.
     */
    public ChatMessage(int _messageType, boolean _isSelf) {
        messageType = _messageType;
        isSelf = _isSelf;
    }

    public ChatMessage(JSONObject jo) {
        messageType = JsonUtils.getInt(jo, "messageType", 0);

        content = JsonUtils.getString(jo, "strContent", "");
        name = JsonUtils.getString(jo, "strName", "");
        refId = JsonUtils.getString(jo, "strRefId", "");
        icon = JsonUtils.getString(jo, "strIcon", "");

        time = JsonUtils.getString(jo, "strTime", "");
        showDate = JsonUtils.getBoolean(jo, "showDate", false);

        voiceAmr = JsonUtils.getString(jo, "voiceAmr", "");
        duration = JsonUtils.getDouble(jo, "duration", 0);
        voiceAmrUrl = JsonUtils.getString(jo, "voiceAmrUrl", "");
        voiceDataType = JsonUtils.getInt(jo, "voiceDataType", 2);
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setVoiceDataType(int voiceDataType) {
        this.voiceDataType = voiceDataType;
    }

    public void setVoiceAmrUrl(String voiceAmrUrl) {
        this.voiceAmrUrl = voiceAmrUrl;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    public void setSelf(boolean self) {
        isSelf = self;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public double getDuration() {
        return duration;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getContent() {
        return content;
    }

    public void setVoiceAmr(String voiceAmr) {
        this.voiceAmr = voiceAmr;
    }

    public String getIcon() {
        return icon;
    }

    public String getRefId() {
        return refId;
    }

    public String getVoiceAmrUrl() {
        return voiceAmrUrl;
    }

    /**
     * Always writes messageType, strIcon, showDate, duration, voiceAmr and voiceDataType;
     * strContent, strName, strRefId, strTime and voiceAmrUrl only when non-null. For new
     * ChatMessage(1, true) with nothing set, the result holds messageType 1, strIcon "", showDate
     * true, duration 2.0, voiceAmr "" and voiceDataType 2.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("messageType", messageType);

            if (content != null)
                jo.put("strContent", content == null ? "" : content);
            if (name != null)
                jo.put("strName", name);
            if (refId != null)
                jo.put("strRefId", refId);
            jo.put("strIcon", icon == null ? "" : icon);

            if (time != null)
                jo.put("strTime", time);
            jo.put("showDate", showDate);

            jo.put("duration", duration);
            jo.put("voiceAmr", voiceAmr == null ? "" : voiceAmr);
            if (voiceAmrUrl != null)
                jo.put("voiceAmrUrl", voiceAmrUrl);
            jo.put("voiceDataType", voiceDataType);

        } catch (JSONException e) {
            // A failing put is printed and the partly filled object is still returned.
            e.printStackTrace();
        }

        return jo;
    }

}
