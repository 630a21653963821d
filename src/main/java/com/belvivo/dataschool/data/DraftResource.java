package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * Draft summary read from JSON. Missing fields become empty strings.
 */
public class DraftResource {
    String title;

    String draftRefId;

    String date;

    public DraftResource(JSONObject jo) {
        title = JsonUtils.getString2(jo, "Title", "");
        // The server key is "APPDocResourceDraftRefId", not "RefId".
        draftRefId = JsonUtils.getString2(jo, "APPDocResourceDraftRefId", "");
        date = JsonUtils.getString2(jo, "Date", "");
    }

    public String getDraftRefId() {
        return draftRefId;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }
}
