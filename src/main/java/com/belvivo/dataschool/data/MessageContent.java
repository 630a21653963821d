/*
 * Pairs an integer type with a content string. The pair can be built empty, from values or from
 * JSON, and is written back under the same Type and Content keys.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class MessageContent {
    private int type;
    private String content;

    public MessageContent() {
    }

    public MessageContent(int _type, String _content) {
        type = _type;
        content = _content;
    }

    public MessageContent(JSONObject jo) {
        type = JsonUtils.getInt(jo, "Type", 0);
        content = JsonUtils.getString(jo, "Content", "");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // Type is written as a string, e.g. 3 becomes "3", while the JSON constructor reads it
            // as an int.
            jo.put("Type", String.valueOf(type));
            // A null content, as left by the no-argument constructor, makes org.json drop the
            // Content key.
            jo.put("Content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }
}
