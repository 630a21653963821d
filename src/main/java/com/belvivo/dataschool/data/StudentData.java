/*
 * Holds a student's directory entry: reference id, name, number, first letter, picture, gender and
 * three spelling strings. From JSON the first letter is normalized to at most one upper-case
 * character. From a Parcel all nine strings are restored in order without normalization. compareTo
 * looks only at the first letters, ignoring case, so students with the same initial compare as 0.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         学生通用数据
 */

public class StudentData implements Parcelable, Comparable<StudentData> {
    public static final Creator<StudentData> CREATOR = new Creator<StudentData>() {
        @Override
        public StudentData createFromParcel(Parcel source) {
            // The read order is refId, name, number, firstLetter, pic, gender, sortLetters,
            // simpleSpell, wholeSpell, matching writeToParcel.
            StudentData data = new StudentData();
            data.setRefId(source.readString());
            data.setStudentName(source.readString());
            data.setStudentNum(source.readString());
            data.setFirstLetter(source.readString());
            data.setStudentPic(source.readString());
            data.setGender(source.readString());
            data.setSortLetters(source.readString());
            data.setSimpleSpell(source.readString());
            data.setWholeSpell(source.readString());
            return data;
        }

        @Override
        public StudentData[] newArray(int size) {
            return new StudentData[size];
        }
    };

    public StudentData() {
    }

    public StudentData(JSONObject jsonObject) {
        this.refId = JsonUtils.getString(jsonObject, "RefId", "");
        this.studentName = JsonUtils.getString(jsonObject, "StudentName", "");
        this.studentNum = JsonUtils.getString(jsonObject, "StudentNum", "");
        // Locale.US keeps the upper-casing independent of the device locale. Only the first
        // character is then kept: "zhang" becomes "ZHANG" and then "Z", while "" stays "".
        this.firstLetter = JsonUtils.getString(jsonObject, "FirstLetter", "").toUpperCase(Locale.US);
        if (firstLetter.length() > 1) {
            firstLetter = firstLetter.substring(0, 1);
        }
        this.studentPic = JsonUtils.getString(jsonObject, "StudentPic", "");
        this.gender = JsonUtils.getString(jsonObject, "Gender", "");
        this.sortLetters = JsonUtils.getString(jsonObject, "sortLetters", "");
        this.simpleSpell = JsonUtils.getString(jsonObject, "simpleSpell", "");
        this.wholeSpell = JsonUtils.getString(jsonObject, "wholeSpell", "");
    }

    // 按姓名首字母比较（忽略大小写）
    public int compareByName(StudentData student) {
        // Only the initials are compared: "z" against "Z" gives 0 and "A" against "B" is negative.
        // Full names are never looked at, so two students with initial "Z" tie.
        return String.CASE_INSENSITIVE_ORDER.compare(getFirstLetter(), student.getFirstLetter());
    }

    // 唯一识别ID
    private String refId;
    // 学生姓名
    private String studentName;
    // 学生学号
    private String studentNum;
    // 姓名首字母
    private String firstLetter;
    // 学生头像
    private String studentPic;
    // 学生性别
    private String gender;
    // 转换成拼音的首字母
    private String sortLetters;
    //简拼
    private String simpleSpell;
    //全拼
    private String wholeSpell;

    public String getRefId() {
        return refId;
    }

    /**
     * No upper-casing or trimming is done here, so a value set directly or restored from a parcel
     * is used exactly as given.
     */
    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    @Override
    public int compareTo(StudentData another) {
        // Because this delegates to compareByName, two different students with the same initial
        // compare as 0, which a sorted set or map treats as a duplicate key.
        return compareByName(another);
    }

    /**
     * 获取排序的首字母
     */
    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getStudentNum() {
        return studentNum;
    }

    public void setStudentNum(String studentNum) {
        this.studentNum = studentNum;
    }

    public String getStudentPic() {
        return studentPic;
    }

    public void setStudentPic(String studentPic) {
        this.studentPic = studentPic;
    }

    /**
     * simpleSpell and wholeSpell have no getters; they are read from JSON and carried only through
     * the parcel.
     */
    public void setSimpleSpell(String simpleSpell) {
        this.simpleSpell = simpleSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel; a new field must be added at the same position in both.
        dest.writeString(this.refId);
        dest.writeString(this.studentName);
        dest.writeString(this.studentNum);
        dest.writeString(this.firstLetter);
        dest.writeString(this.studentPic);
        dest.writeString(this.gender);
        dest.writeString(this.sortLetters);
        dest.writeString(this.simpleSpell);
        dest.writeString(this.wholeSpell);
    }
}
