/*
 * A read-only drawer menu entry parsed from one server JSON object. Every field is set in the
 * constructor and only read through the getters afterwards.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

// Keys: Key, Title, Link, IconUrl, Category, Type, Unread
public class DrawerMenuItem {
    private String key;
    private String title;
    private String link;
    private String iconUrl;
    private String category;
    private int type;
    private int unread;

    public DrawerMenuItem(JSONObject jsonObject) {
        // Each missing key falls back to the third argument. The text fields default to an empty
        // string, and Type and Unread default to 0.
        this.key = JsonUtils.getString(jsonObject,"Key","");
        this.title = JsonUtils.getString(jsonObject,"Title","");
        this.link = JsonUtils.getString(jsonObject,"Link","");
        this.iconUrl = JsonUtils.getString(jsonObject,"IconUrl","");
        this.category = JsonUtils.getString(jsonObject,"Category","");
        this.type = JsonUtils.getInt(jsonObject,"Type",0);
        this.unread = JsonUtils.getInt(jsonObject,"Unread",0);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public int getUnread() {
        return unread;
    }
}
