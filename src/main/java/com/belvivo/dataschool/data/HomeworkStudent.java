/*
 * Holds a student row for homework feedback: ids, icon, feedback count, state and unread count,
 * plus three spelling strings. It is built from JSON or from a Parcel. writeToParcel and CREATOR
 * move six strings and then three ints in one shared order. The JSON key for state is
 * "StudentState", not the "State" key HomeworkFeedback reads.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         反馈班级学生
 */

public class HomeworkStudent implements Parcelable {
    public static final Creator<HomeworkStudent> CREATOR = new Creator<HomeworkStudent>() {
        @Override
        public HomeworkStudent createFromParcel(Parcel source) {
            // The read order is refId, id, icon, sortLetters, simpleSpell, wholeSpell, then count,
            // state and unread, matching writeToParcel.
            HomeworkStudent data = new HomeworkStudent();
            data.setStudentRefId(source.readString());
            data.setStudentId(source.readString());
            data.setStudentIcon(source.readString());
            data.setSortLetters(source.readString());
            data.setSimpleSpell(source.readString());
            data.setWholeSpell(source.readString());
            data.setCount(source.readInt());
            data.setState(source.readInt());
            data.setUnread(source.readInt());
            return data;
        }

        @Override
        public HomeworkStudent[] newArray(int size) {
            return new HomeworkStudent[size];
        }
    };

    /**
     * Fields start null here, and CREATOR then assigns all nine, so a parcelled copy carries
     * exactly what was written, including any empty strings set by the JSON constructor.
     */
    public HomeworkStudent() {
    }

    public HomeworkStudent(JSONObject jsonObject) {
        this.studentRefId = JsonUtils.getString(jsonObject, "StudentRefId", "");
        this.studentId = JsonUtils.getString(jsonObject, "StudentId", "");
        this.studentIcon = JsonUtils.getString(jsonObject, "StudentIcon", "");
        // Count and unread fall back to 0 when their keys are absent, the same value as a real
        // zero.
        this.count = JsonUtils.getInt(jsonObject, "Count", 0);
        this.state = JsonUtils.getInt(jsonObject, "StudentState", 0);
        this.unread = JsonUtils.getInt(jsonObject, "Unread", 0);
        // The sort letters and spellings are never read from JSON; they start as "" and are set
        // only through setters or a parcel.
        this.sortLetters = "";
        this.simpleSpell = "";
        this.wholeSpell = "";
    }

    // 学生Id
    private String studentRefId;
    // 学生序号
    private String studentId;
    // 学生头像
    private String studentIcon;
    // 转换成拼音的首字母
    private String sortLetters;
    //简拼
    private String simpleSpell;
    //全拼
    private String wholeSpell;
    // 反馈数量
    private int count;
    // 反馈状态
    private int state;
    // 未读数量
    private int unread;

    public String getStudentIcon() {
        return studentIcon;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * simpleSpell and wholeSpell have setters but no getters; they leave the object only through
     * the parcel.
     */
    public void setSimpleSpell(String simpleSpell) {
        this.simpleSpell = simpleSpell;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStudentRefId() {
        return studentRefId;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getCount() {
        return count;
    }

    public void setStudentIcon(String studentIcon) {
        this.studentIcon = studentIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public int getUnread() {
        return unread;
    }

    public void setStudentRefId(String studentRefId) {
        this.studentRefId = studentRefId;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel; the three ints must stay after the six strings in both places.
        dest.writeString(this.studentRefId);
        dest.writeString(this.studentId);
        dest.writeString(this.studentIcon);
        dest.writeString(this.sortLetters);
        dest.writeString(this.simpleSpell);
        dest.writeString(this.wholeSpell);
        dest.writeInt(this.count);
        dest.writeInt(this.state);
        dest.writeInt(this.unread);
    }
}
