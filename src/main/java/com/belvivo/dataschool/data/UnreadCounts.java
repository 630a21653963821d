/*
 * Reads three integers from NewsIsRead, AlbumIsRead and NoticeIsRead in a JSON object, each 0 when
 * missing, and exposes them through getters; the values never change after construction.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class UnreadCounts {
    private int newsIsRead;

    private int albumIsRead;

    private int noticeIsRead;

    public UnreadCounts(JSONObject jo) {
        newsIsRead = JsonUtils.getInt(jo, "NewsIsRead", 0);

        albumIsRead = JsonUtils.getInt(jo, "AlbumIsRead", 0);

        noticeIsRead = JsonUtils.getInt(jo, "NoticeIsRead", 0);
    }

    public int getAlbumIsRead() {
        return albumIsRead;
    }

    public int getNewsIsRead() {
        return newsIsRead;
    }

    public int getNoticeIsRead() {
        return noticeIsRead;
    }
}
