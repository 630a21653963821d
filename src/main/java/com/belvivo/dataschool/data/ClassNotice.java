/*
 * Parses a class notice from JSON into text fields, absolute image URLs, voice attachments and
 * four counters. Relative icon and image paths get a fixed site prefix, and each voice entry
 * becomes a HomeworkAttachment. Everything is set in the constructor. The two lists are returned
 * by reference, so a caller's changes show in the notice.
 */
package com.belvivo.dataschool.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;

public class ClassNotice {
    private static final String TAG = ClassNotice.class.getSimpleName();

    private String classNoticeRefId;

    private String teacherRefId;

    private String teacherName;

    private String teacherIcon;

    private String title;

    private String content;

    private String date;

    private ArrayList<String> imgs = new ArrayList<String>();

    private ArrayList<HomeworkAttachment> voices = new ArrayList<HomeworkAttachment>();

    private int marking;

    private int reply;

    private int read;

    private int unread;

    public ClassNotice(JSONObject jo) {
        classNoticeRefId = JsonUtils.getString(jo, "ClassNoticeRefId", "");

        teacherRefId = JsonUtils.getString(jo, "TeacherRefId", "");

        teacherName = JsonUtils.getString(jo, "TeacherName", "");
        teacherIcon = JsonUtils.getString(jo, "TeacherIcon", "");
        // An empty icon stays empty; a non-empty one with no "http" anywhere in it is treated as
        // relative, e.g. "/img/t.png" becomes the prefix followed by "/img/t.png".
        if (teacherIcon.length() > 0 && !teacherIcon.contains("http"))
            teacherIcon = "http://www.campus-portal.example/CampusApps" + teacherIcon;

        title = JsonUtils.getString(jo, "Title", "");

        content = JsonUtils.getString(jo, "strContent", "");

        date = JsonUtils.getString(jo, "Date", "");

        JSONArray imgArray = JsonUtils.getJsonArray(jo, "Imgs");
        // A missing or empty Imgs array leaves imgs empty.
        if (imgArray != null && imgArray.length() > 0)
            for (int j = 0; j < imgArray.length(); j++) {
                try {
                    // Unlike the icon, an image path is prefixed even when empty, so an empty
                    // entry becomes the bare prefix. An entry that getString rejects is logged and
                    // skipped while the loop goes on.
                    if (!imgArray.getString(j).contains("http"))
                        imgs.add("http://www.campus-portal.example/CampusApps" +
                                imgArray.getString(j));
                    else
                        imgs.add(imgArray.getString(j));
                } catch (JSONException e) {
                    Logger.logErrorMessage(TAG, e.toString());
                }
            }

        JSONArray voiceArray = JsonUtils.getJsonArray(jo, "Voices");
        if (voiceArray != null && voiceArray.length() > 0)
            for (int j = 0; j < voiceArray.length(); j++) {
                try {
                    // An entry that is not a JSON object is logged and skipped; the other voices
                    // still load.
                    voices.add(new HomeworkAttachment(voiceArray.getJSONObject(j)));
                } catch (JSONException e) {
                    Logger.logErrorMessage(TAG, e.toString());
                }
            }

        // Each counter is 0 when its key is missing.
        unread = JsonUtils.getInt(jo, "Unread", 0);
        read = JsonUtils.getInt(jo, "Read", 0);
        reply = JsonUtils.getInt(jo, "Reply", 0);
        marking = JsonUtils.getInt(jo, "Marking", 0);
    }

    public String getClassNoticeRefId() {
        return classNoticeRefId;
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public String getTeacherIcon() {
        return teacherIcon;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public ArrayList<HomeworkAttachment> getVoices() {
        return voices;
    }

    public String getTitle() {
        return title;
    }

    public int getMarking() {
        return marking;
    }

    public int getUnread() {
        return unread;
    }

    public int getRead() {
        return read;
    }

    public int getReply() {
        return reply;
    }
}
