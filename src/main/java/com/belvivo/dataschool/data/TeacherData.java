/*
 * Holds a teacher's phone-book entry: reference id, name, first letter, picture, three spelling
 * strings and a phone number. From JSON the first letter is cut to at most one upper-case
 * character. From a Parcel eight strings are restored in order with no such normalization.
 * compareTo uses only the first letters, ignoring case, so teachers sharing an initial compare as
 * 0.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         老师数据（电话本）
 */

public class TeacherData implements Parcelable, Comparable<TeacherData> {
    public static final Creator<TeacherData> CREATOR = new Creator<TeacherData>() {
        @Override
        public TeacherData createFromParcel(Parcel source) {
            // The read order is refId, name, firstLetter, pic, sortLetters, simpleSpell,
            // wholeSpell, then phoneNum last, matching writeToParcel.
            TeacherData data = new TeacherData();
            data.setRefId(source.readString());
            data.setTeacherName(source.readString());
            data.setFirstLetter(source.readString());
            data.setTeacherPic(source.readString());
            data.setSortLetters(source.readString());
            data.setSimpleSpell(source.readString());
            data.setWholeSpell(source.readString());
            data.setPhoneNum(source.readString());
            return data;
        }

        @Override
        public TeacherData[] newArray(int size) {
            return new TeacherData[size];
        }
    };

    public TeacherData() {
    }

    public TeacherData(JSONObject jsonObject) {
        this.refId = JsonUtils.getString(jsonObject, "RefId", "");
        this.teacherName = JsonUtils.getString(jsonObject, "TeacherName", "");
        // Upper-cased with Locale.US so the device locale has no effect, then trimmed to one
        // character: "li" becomes "LI" and then "L", and "" stays "".
        this.firstLetter = JsonUtils.getString(jsonObject, "FirstLetter", "").toUpperCase(Locale.US);
        if (firstLetter.length() > 1) {
            firstLetter = firstLetter.substring(0, 1);
        }
        this.teacherPic = JsonUtils.getString(jsonObject, "TeacherPic", "");
        this.sortLetters = JsonUtils.getString(jsonObject, "sortLetters", "");
        this.simpleSpell = JsonUtils.getString(jsonObject, "simpleSpell", "");
        this.wholeSpell = JsonUtils.getString(jsonObject, "wholeSpell", "");
        this.phoneNum = JsonUtils.getString(jsonObject, "PhoneNum", "");
    }

    // 按姓名首字母比较（忽略大小写）
    public int compareByName(TeacherData teacher) {
        // Compares initials only: "l" against "L" gives 0 and "A" against "W" is negative,
        // whatever the full names are.
        return String.CASE_INSENSITIVE_ORDER.compare(getFirstLetter(), teacher.getFirstLetter());
    }

    // 唯一ID
    private String refId;
    // 老师名称
    private String teacherName;
    // 老师姓名首字母
    private String firstLetter;
    // 老师头像
    private String teacherPic;
    // 转换成拼音的首字母
    private String sortLetters;
    //简拼
    private String simpleSpell;
    //全拼
    private String wholeSpell;
    //电话
    private String phoneNum;

    public String getFirstLetter() {
        return firstLetter;
    }

    /**
     * This setter skips the upper-case and one-character rule the JSON constructor applies, so
     * parcelled or directly set values are used as given.
     */
    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getTeacherPic() {
        return teacherPic;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    @Override
    public int compareTo(TeacherData another) {
        // Equal initials give 0 even for different teachers, so a sorted set or map keyed on this
        // order keeps only one of them.
        return compareByName(another);
    }

    /**
     * 获取排序的首字母
     */
    public String getSortLetters() {
        return sortLetters;
    }

    public void setTeacherPic(String teacherPic) {
        this.teacherPic = teacherPic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public void setSimpleSpell(String simpleSpell) {
        this.simpleSpell = simpleSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    /**
     * phoneNum is the last value in the parcel, after the three spelling strings.
     */
    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel; a new field must be added at the same position in both.
        dest.writeString(this.refId);
        dest.writeString(this.teacherName);
        dest.writeString(this.firstLetter);
        dest.writeString(this.teacherPic);
        dest.writeString(this.sortLetters);
        dest.writeString(this.simpleSpell);
        dest.writeString(this.wholeSpell);
        dest.writeString(this.phoneNum);
    }
}
