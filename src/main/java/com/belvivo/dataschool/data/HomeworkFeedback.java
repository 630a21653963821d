/*
 * Carries one student's feedback entry: reference ids, icon, the time of the latest feedback and
 * an integer state. It is built from a JSONObject, with "" for missing strings and 0 for a missing
 * state, or rebuilt from a Parcel. writeToParcel and CREATOR exchange five strings and then one
 * int in a fixed order. Both must change together, or values land in the wrong setters.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         反馈条目数据
 */

public class HomeworkFeedback implements Parcelable {
    public static final Creator<HomeworkFeedback> CREATOR = new Creator<HomeworkFeedback>() {
        @Override
        public HomeworkFeedback createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel writes: studentRefId, studentId,
            // studentIcon, feedbackTime, feedbackRefId, then state.
            HomeworkFeedback data = new HomeworkFeedback();
            data.setStudentRefId(source.readString());
            data.setStudentId(source.readString());
            data.setStudentIcon(source.readString());
            data.setFeedbackTime(source.readString());
            data.setFeedbackRefId(source.readString());
            data.setState(source.readInt());
            return data;
        }

        @Override
        public HomeworkFeedback[] newArray(int size) {
            return new HomeworkFeedback[size];
        }
    };

    /**
     * CREATOR uses this constructor and then assigns every field through the setters.
     */
    public HomeworkFeedback() {
    }

    public HomeworkFeedback(JSONObject jsonObject) {
        this.studentRefId = JsonUtils.getString(jsonObject, "StudentRefId", "");
        this.studentId = JsonUtils.getString(jsonObject, "StudentId", "");
        this.studentIcon = JsonUtils.getString(jsonObject, "StudentIcon", "");
        this.feedbackTime = JsonUtils.getString(jsonObject, "FeedbackTime", "");
        this.feedbackRefId = JsonUtils.getString(jsonObject, "FeedbackRefId", "");
        // State falls back to 0 when the key is absent, so an absent state cannot be told apart
        // from an explicit 0.
        this.state = JsonUtils.getInt(jsonObject, "State", 0);
    }

    // 学生唯一id
    private String studentRefId;
    // 学生id
    private String studentId;
    // 学生头像
    private String studentIcon;
    // 最后一条反馈时间
    private String feedbackTime;
    // 反馈id
    private String feedbackRefId;
    // 状态
    private int state;

    public String getFeedbackRefId() {
        return feedbackRefId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStudentIcon(String studentIcon) {
        this.studentIcon = studentIcon;
    }

    public String getFeedbackTime() {
        return feedbackTime;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public int getState() {
        return state;
    }

    public void setStudentRefId(String studentRefId) {
        this.studentRefId = studentRefId;
    }

    public void setFeedbackRefId(String feedbackRefId) {
        this.feedbackRefId = feedbackRefId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setFeedbackTime(String feedbackTime) {
        this.feedbackTime = feedbackTime;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel; a new field must go in at the same position in both.
        dest.writeString(this.studentRefId);
        dest.writeString(this.studentId);
        dest.writeString(this.studentIcon);
        dest.writeString(this.feedbackTime);
        dest.writeString(this.feedbackRefId);
        dest.writeInt(this.state);
    }
}
