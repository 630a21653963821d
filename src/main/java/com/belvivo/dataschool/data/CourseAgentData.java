/*
 * Names one lesson slot by a day timestamp, a period number and a course title, and orders slots
 * for sorting. compareTo delegates to compareSlots, and getPeriodLabel turns the period number
 * into localized text. toJson combines the formatted date, that label and the title under a single
 * "Course" key. The three fields travel through a Parcel as long, int, string.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseAgentData implements Parcelable, Comparable {

	private long timeMillis;
	private int courseNumber;
	private String courseTitle;

	public static final Parcelable.Creator<CourseAgentData> CREATOR = new Parcelable.Creator<CourseAgentData>() {
		@Override
		public CourseAgentData createFromParcel(Parcel source) {
			CourseAgentData cad = new CourseAgentData();
			cad.setTimeMillis(source.readLong());
			cad.setCourseNumber(source.readInt());
			cad.setCourseTitle(source.readString());
			return cad;
		}

		@Override
		public CourseAgentData[] newArray(int size) {
			return new CourseAgentData[size];
		}
	};

	public CourseAgentData() {
	}

	public CourseAgentData(long timeMillis, int courseNumber, String courseTitle) {
		this.timeMillis = timeMillis;
		this.courseNumber = courseNumber;
		this.courseTitle = courseTitle;
	}

	/**
	 * Ranks slots by the sum of timestamp and period number. For example, the same day at period 2
	 * versus period 3 gives sums that differ by one, so this returns -1. The boxed Long values are
	 * unboxed for the comparisons.
	 */
	public int compareSlots(CourseAgentData data) {
		Long thisDate = this.getTimeMillis() + this.getCourseNumber();
		Long thatDate = data.getTimeMillis() + data.getCourseNumber();
		if (thisDate > thatDate) return 1;
		if (thisDate < thatDate) return -1;
		return 0;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	/**
	 * Periods 0 and 9 get their own fixed strings. Any other number, negatives included, is
	 * inserted into the which_course format, e.g. 3 yields that format filled with 3.
	 */
	public String getPeriodLabel(Context context) {
		int res = R.string.which_course;

		switch (courseNumber) {
			case 0:
				res = R.string.morning_class;
				return context.getString(res);
			case 9:
				res = R.string.evening_class;
				return context.getString(res);
			default:
		}

		return String.format(context.getString(res), courseNumber);
	}

	public void setCourseNumber(int courseNumber) {
		this.courseNumber = courseNumber;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.timeMillis);
		dest.writeInt(this.courseNumber);
		dest.writeString(this.courseTitle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setCourseTitle(String courseTitle) {
		this.courseTitle = courseTitle;
	}

	public String getCourseTitle() {
		return courseTitle;
	}

	public JSONObject toJson(Context context) {
		// SimpleDateFormat uses the device's default time zone, so the same timestamp can print as
		// a different date under another zone setting.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String period = getPeriodLabel(context);
		String strDates = String.format("%s %s %s", formatter.format(timeMillis), period, courseTitle);
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("Course", strDates);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData;
	}

	public int getCourseNumber() {
		return courseNumber;
	}

	/**
	 * Casts without a check, so comparing against an object that is not a CourseAgentData throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareSlots((CourseAgentData) another);
	}
}
