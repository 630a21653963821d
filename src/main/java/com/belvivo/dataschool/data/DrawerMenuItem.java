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
        this.key = JsonUtils.getString2(jsonObject,"Key","");
        this.title = JsonUtils.getString2(jsonObject,"Title","");
        this.link = JsonUtils.getString2(jsonObject,"Link","");
        this.iconUrl = JsonUtils.getString2(jsonObject,"IconUrl","");
        this.category = JsonUtils.getString2(jsonObject,"Category","");
        this.type = JsonUtils.getInt2(jsonObject,"Type",0);
        this.unread = JsonUtils.getInt2(jsonObject,"Unread",0);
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
