/*
 * Holds an error from reading a teacher's QR code as three strings (number, type and teacher
 * name), read from JSON or from a Parcel. writeToParcel writes number, type and teacherName, and
 * CREATOR reads them back in that order.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 *         老师二维码解析错误数据
 */

public class MoralQRCodeErrorData implements Parcelable {
	private static final String TAG = "MoralQRCodeErrorData";

	public static final Creator<MoralQRCodeErrorData> CREATOR = new Creator<MoralQRCodeErrorData>() {
		@Override
		public MoralQRCodeErrorData createFromParcel(Parcel source) {
			// The empty instance has null fields until the three setters run in the parcel's
			// order.
			MoralQRCodeErrorData data = new MoralQRCodeErrorData();
			data.setNumber(source.readString());
			data.setType(source.readString());
			data.setTeacherName(source.readString());
			return data;
		}

		@Override
		public MoralQRCodeErrorData[] newArray(int size) {
			return new MoralQRCodeErrorData[size];
		}
	};

	public MoralQRCodeErrorData() {
	}

	public MoralQRCodeErrorData(JSONObject jsonObject) {
		// These keys are lower camel case ("number", "type", "teacherName"), unlike the
		// capitalized keys the other data classes read; each missing key becomes "".
		this.number = JsonUtils.getString(jsonObject, "number", "");
		this.type = JsonUtils.getString(jsonObject, "type", "");
		this.teacherName = JsonUtils.getString(jsonObject, "teacherName", "");

	}

	// 错误码
	private String number;
	// 错误类型

	private String type;
	// 老师名称

	private String teacherName;

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Mirrors createFromParcel; keep the three writes in the same order.
		dest.writeString(this.number);
		dest.writeString(this.type);
		dest.writeString(this.teacherName);
	}
}
