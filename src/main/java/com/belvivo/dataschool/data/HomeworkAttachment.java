/*
 * One homework attachment parsed from JSON. Its Url is made absolute at construction, and toJson
 * writes it back. Because the stored url then contains "http", feeding toJson output to the
 * constructor again does not add the prefix a second time.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

// Keys: Url, Duration, Length
public class HomeworkAttachment {
    private String url;
    private String duration;
    private String length;

    /**
     * A relative Url is prefixed like the notice images, so toJson writes the prefixed form.
     */
    public HomeworkAttachment(JSONObject jsonObject) {
        this.url = JsonUtils.getString(jsonObject,"Url","");
        // This is a substring test, so any url containing "http", https ones included, is kept as
        // it is. A missing Url becomes the bare prefix.
        if (!url.contains("http"))
            url = "http://www.campus-portal.example/CampusApps" + url;
        // Duration defaults to the string "0" and Length to an empty string. Both are kept as
        // strings and never parsed.
        this.duration = JsonUtils.getString(jsonObject,"Duration","0");
        this.length = JsonUtils.getString(jsonObject,"Length","");
    }

    public String getUrl() {
        return url;
    }

    public String getDuration() {
        return duration;
    }

    public String getLength() {
        return length;
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("Url",this.url);
            obj.put("Duration",this.duration);
            obj.put("Length",this.length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
