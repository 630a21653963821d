/*
 * Reads a draft's title, id and date from JSON, each falling back to "", and hands them out
 * through getters; the id comes from the key "APPDocResourceDraftRefId".
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class DraftResource {
    String title;

    String draftRefId;

    String date;

    public DraftResource(JSONObject jo) {
        title = JsonUtils.getString(jo, "Title", "");
        draftRefId = JsonUtils.getString(jo, "APPDocResourceDraftRefId", "");
        date = JsonUtils.getString(jo, "Date", "");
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
