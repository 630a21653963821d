/*
 * Builds a read-only article from one JSON object by copying string fields, parsing the audit time
 * into a Date and deriving a cover key from the cover URL. All work happens in the constructor.
 * The getters only return what it stored, and nothing changes afterwards.
 */
package com.belvivo.dataschool.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;

public class Article {
    private static final String TAG = Article.class.getSimpleName();

    private String refId;

    private String title;

    private String content;

    private String url;

    private Date auditDate;

    private String cover;

    private String coverTag;

    public Article(JSONObject jo) {
        refId = JsonUtils.getString(jo, "RefId", "");

        title = JsonUtils.getString(jo, "Title", "");

        content = JsonUtils.getString(jo, "Content", "");

        String dateString = JsonUtils.getString(jo, "AuditTime", "");

        // Unlike the other strings, the URL is given null as its fallback, so callers of getUrl
        // must be ready for null.
        url = JsonUtils.getString(jo, "Url", null);

        if (dateString != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // A time that does not match "yyyy/MM/dd HH:mm:ss", including an empty string, is
            // caught below and leaves auditDate null.
            try {
                auditDate = sdf.parse(dateString);
                Logger.logWarn(TAG, "date: " + auditDate);
            } catch (ParseException e) {
                Logger.logTrace(TAG, "parsing error");
            }
        }

        cover = JsonUtils.getString(jo, "Cover", "");

        // The cover key drops everything from the last "?" on, e.g. "img/a.jpg?v=3" gives
        // "img/a.jpg"; a cover without "?" is used whole.
        int indexOfTag = cover.lastIndexOf("?");

        if (indexOfTag != -1) {
            coverTag = cover.substring(0, indexOfTag);
        } else
            coverTag = cover;

        Logger.logWarn(TAG, "coverTag = " + coverTag);
    }

    public String getCoverTag() {
        return coverTag;
    }

    public String getUrl() {
        return url;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public String getContent() {
        return content;
    }

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }
}
