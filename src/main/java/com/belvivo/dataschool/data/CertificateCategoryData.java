/*
 * Pairs a certificate category name with its icon value, filled from the "Category" and "Icon"
 * keys of a JSON object or from a Parcel. writeToParcel writes category then icon, and CREATOR
 * reads them back in that same order.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

/**
 * category	String	证书类型
 * icon	String	证书icon
 */
public class CertificateCategoryData implements Parcelable {
	private static final String TAG = CertificateData.class.getSimpleName();

	/**
	 * Must read category before icon to match writeToParcel.
	 */
	public static final Parcelable.Creator<CertificateCategoryData> CREATOR = new Parcelable.Creator<CertificateCategoryData>() {
		@Override
		public CertificateCategoryData createFromParcel(Parcel source) {
			CertificateCategoryData cer = new CertificateCategoryData();
			cer.setCategory(source.readString());
			cer.setIcon(source.readString());
			return cer;
		}

		@Override
		public CertificateCategoryData[] newArray(int size) {
			return new CertificateCategoryData[size];
		}
	};

	private String category;
	private String icon;

	public CertificateCategoryData(){}
	/**
	 * JSON keys are capitalized while the fields are not, and both lookups fall back to empty text
	 * through JsonUtils.
	 */
	public CertificateCategoryData(JSONObject jsonObject){
		this.category = JsonUtils.getString(jsonObject, "Category", "");
		this.icon = JsonUtils.getString(jsonObject, "Icon", "");
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.category);
		dest.writeString(this.icon);
	}
}
