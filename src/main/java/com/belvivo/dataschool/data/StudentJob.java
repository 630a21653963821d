/*
 * Parses one student's submitted job from JSON into text fields, absolute image URLs, voice
 * attachments and an optional appraisal, and writes it back with toJson. Relative icon and image
 * paths get a fixed site prefix on reading. toJson writes the prefixed forms, and since they then
 * contain "http", reading that JSON again leaves them unchanged. The lists are returned by
 * reference.
 */
package com.belvivo.dataschool.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;

public class StudentJob {
    private static final String TAG = StudentJob.class.getSimpleName();
    private String jobRefId;

    private String studentRefId;

    private String studentName;

    private String studentIcon;

    private String title;

    private String content;

    private String date;

    private ArrayList<String> imgs = new ArrayList<String>();

    private AppraiseData appraise;

    private ArrayList<HomeworkAttachment> voices = new ArrayList<HomeworkAttachment>();

    public StudentJob(JSONObject jo) {
        jobRefId = JsonUtils.getString(jo, "JobRefId", "");

        studentRefId = JsonUtils.getString(jo, "StudentRefId", "");

        studentName = JsonUtils.getString(jo, "StudentName", "");
        studentIcon = JsonUtils.getString(jo, "StudentIcon", "");
        // A non-empty icon with no "http" in it is prefixed; an empty icon stays empty.
        if (studentIcon.length() > 0 && !studentIcon.contains("http"))
            studentIcon = "http://www.campus-portal.example/CampusApps" + studentIcon;

        title = JsonUtils.getString(jo, "Title", "");

        content = JsonUtils.getString(jo, "strContent", "");

        date = JsonUtils.getString(jo, "Date", "");

        JSONArray imgArray = JsonUtils.getJsonArray(jo, "Imgs");
        if (imgArray != null && imgArray.length() > 0)
            for (int j = 0; j < imgArray.length(); j++) {
                try {
                    // Every image path without "http" is prefixed, an empty entry included. An
                    // entry that getString rejects is logged and skipped.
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
                    // A voice entry that is not a JSON object is logged and skipped; the rest
                    // still load.
                    voices.add(new HomeworkAttachment(voiceArray.getJSONObject(j)));
                } catch (JSONException e) {
                    Logger.logErrorMessage(TAG, e.toString());
                }
            }

        // Without an Appraise object, appraise stays null and getAppraise returns null.
        JSONObject appraiseJo = JsonUtils.getJsonObject(jo, "Appraise");
        if (appraiseJo != null) {
            appraise = new AppraiseData(appraiseJo);
        }
    }

    public String getStudentName() {
        return studentName;
    }

    public String getContent() {
        return content;
    }

    public String getJobRefId() {
        return jobRefId;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<HomeworkAttachment> getVoices() {
        return voices;
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public AppraiseData getAppraise() {
        return appraise;
    }

    public String getStudentIcon() {
        return studentIcon;
    }

    /**
     * Writes the same keys the constructor reads, with images as plain strings and each voice
     * through its own toJson.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("JobRefId", jobRefId);
            jo.put("StudentRefId", studentRefId);
            jo.put("StudentName", studentName);
            jo.put("StudentIcon", studentIcon);
            jo.put("Date", date);
            jo.put("Title", title);
            jo.put("strContent", content);

            JSONArray imgsArray = new JSONArray();
            for (int j = 0; j < imgs.size(); j++) {
                imgsArray.put(imgs.get(j));
            }

            jo.put("Imgs", imgsArray);

            JSONArray voicesArray = new JSONArray();
            for (int j = 0; j < voices.size(); j++) {
                voicesArray.put(voices.get(j).toJson());
            }

            jo.put("Voices", voicesArray);

            // The Appraise key is left out when there is no appraisal.
            if (appraise != null)
                jo.put("Appraise", appraise.toJson());
        } catch (JSONException e) {
            // On a failing put the stack trace is printed and the partly filled object is
            // returned.
            e.printStackTrace();
        }

        return jo;
    }
}
