/*
 * Holds a lesson-preparation template's grade, id, subject, title and lesson as five strings, read
 * from JSON with "" for absent keys or restored from a Parcel. The parcel order starts with grade,
 * not with subject as the fields are declared, and writeToParcel and CREATOR must keep that order
 * in step.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         备课教学模板数据
 */

public class Template implements Parcelable {
    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel source) {
            // Reads grade, templateRefId, subject, title, lesson, which is the writeToParcel
            // order, not the field declaration order.
            Template data = new Template();
            data.setGrade(source.readString());
            data.setTemplateRefId(source.readString());
            data.setSubject(source.readString());
            data.setTitle(source.readString());
            data.setLesson(source.readString());
            return data;
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    public Template() {
    }

    public Template(JSONObject jsonObject) {
        this.grade = JsonUtils.getString(jsonObject, "Grade", "");
        this.templateRefId = JsonUtils.getString(jsonObject, "TemplateRefId", "");
        this.subject = JsonUtils.getString(jsonObject, "Subject", "");
        this.title = JsonUtils.getString(jsonObject, "Title", "");
        this.lesson = JsonUtils.getString(jsonObject, "Lesson", "");
    }

    // 学科
    private String subject;
    // 编号
    private String templateRefId;
    // 模板名称
    private String title;
    // 课
    private String lesson;
    // 年级
    private String grade;

    public String getSubject() {
        return subject;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getTemplateRefId() {
        return templateRefId;
    }

    /**
     * Lesson has a setter but no getter; it leaves the object only through the parcel.
     */
    public void setLesson(String lesson) {
        this.lesson = lesson;
    }

    public String getTitle() {
        return title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGrade() {
        return grade;
    }

    public void setTemplateRefId(String templateRefId) {
        this.templateRefId = templateRefId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel; grade comes first here too.
        dest.writeString(this.grade);
        dest.writeString(this.templateRefId);
        dest.writeString(this.subject);
        dest.writeString(this.title);
        dest.writeString(this.lesson);
    }
}
