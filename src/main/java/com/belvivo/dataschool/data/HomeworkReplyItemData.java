/*
 * Describes one student's reply to a class job: job and notice ids, the student's id and name,
 * icon, time, score and answer text, plus a checked flag. The JSON constructor reads the icon and
 * content from "strIcon" and "strContent", keys that do not match the field names. The parcel
 * holds six strings, one int and one string, written and read in the same order; checked is not
 * part of it.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         班级作业JobId的反馈条目
 */

public class HomeworkReplyItemData implements Parcelable {
    public static final Creator<HomeworkReplyItemData> CREATOR = new Creator<HomeworkReplyItemData>() {
        @Override
        public HomeworkReplyItemData createFromParcel(Parcel source) {
            HomeworkReplyItemData data = new HomeworkReplyItemData();
            data.setJobRefId(source.readString());
            data.setClassNoticeRefId(source.readString());
            data.setSUserRefId(source.readString());
            data.setStudentName(source.readString());
            data.setIcon(source.readString());
            data.setDate(source.readString());
            // The int score sits between date and content, so the read order here must keep it in
            // exactly that slot.
            data.setJobScore(source.readInt());
            data.setContent(source.readString());
            return data;
        }

        @Override
        public HomeworkReplyItemData[] newArray(int size) {
            return new HomeworkReplyItemData[size];
        }
    };

    public HomeworkReplyItemData() {
    }

    public HomeworkReplyItemData(JSONObject jsonObject) {
        this.jobRefId = JsonUtils.getString(jsonObject, "JobRefId", "");
        this.classNoticeRefId = JsonUtils.getString(jsonObject, "ClassNoticeRefId", "");
        this.sUserRefId = JsonUtils.getString(jsonObject, "SUserRefId", "");
        this.studentName = JsonUtils.getString(jsonObject, "StudentName", "");
        this.icon = JsonUtils.getString(jsonObject, "strIcon", "");
        this.date = JsonUtils.getString(jsonObject, "Date", "");
        // The fallback here is -1, not the 0 used for ints in the other data classes, so a missing
        // score reads as -1, distinct from a real score of 0.
        this.jobScore = JsonUtils.getInt(jsonObject, "JobScore", -1);
        this.content = JsonUtils.getString(jsonObject, "strContent", "");

    }

    // 创建工作Id
    private String jobRefId;
    // 班级通知Id
    private String classNoticeRefId;
    // 用户id作业完成编号
    private String sUserRefId;
    // 学生姓名
    private String studentName;
    // 学生头像索引
    private String icon;
    // 完成作业时间
    private String date;
    // 作业分数
    private int jobScore;
    // 工作答案文字内容
    private String content;
    // 是否选中
    private boolean checked = false;

    public void setJobScore(int jobScore) {
        this.jobScore = jobScore;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * This only changes this instance; because writeToParcel skips checked, a copy rebuilt by
     * CREATOR always starts unchecked.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getClassNoticeRefId() {
        return classNoticeRefId;
    }

    public void setClassNoticeRefId(String classNoticeRefId) {
        this.classNoticeRefId = classNoticeRefId;
    }

    public String getJobRefId() {
        return jobRefId;
    }

    public void setJobRefId(String jobRefId) {
        this.jobRefId = jobRefId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getJobScore() {
        return jobScore;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getContent() {
        return content;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getIcon() {
        return icon;
    }

    public void setSUserRefId(String sUserRefId) {
        this.sUserRefId = sUserRefId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getSUserRefId() {
        return sUserRefId;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel field for field; jobScore is written as an int, the rest as
        // strings.
        dest.writeString(this.jobRefId);
        dest.writeString(this.classNoticeRefId);
        dest.writeString(this.sUserRefId);
        dest.writeString(this.studentName);
        dest.writeString(this.icon);
        dest.writeString(this.date);
        dest.writeInt(this.jobScore);
        dest.writeString(this.content);
    }
}
