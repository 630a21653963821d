/*
 * Describes one uploaded certificate in a list: its category, resource id, upload status and
 * upload date, all kept as text. Objects are filled from JSON or from a Parcel. The Parcel uses
 * its own order (category, status, resource id, date) rather than the field declaration order, so
 * writeToParcel and CREATOR must be kept in step.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

/*
CertificateResourceRefId 证书ID
Category 证书类型
Status 上传状态
UploadDate 上传时间
 */

public class CertificateListData implements Parcelable {
	private static final String logTag = CertificateListData.class.getSimpleName();

	/**
	 * Reads status before the resource id, matching writeToParcel. The fields are declared with
	 * the id first, so this order is easy to misalign when editing.
	 */
	public static final Parcelable.Creator<CertificateListData> CREATOR = new Parcelable.Creator<CertificateListData>() {
		@Override
		public CertificateListData createFromParcel(Parcel source) {
			CertificateListData cer = new CertificateListData();
			cer.setCategory(source.readString());
			cer.setStatus(source.readString());
			cer.setCertificateResourceRefId(source.readString());
			cer.setUploadDate(source.readString());
			return cer;
		}

		@Override
		public CertificateListData[] newArray(int size) {
			return new CertificateListData[size];
		}
	};

	private String category;
	private String certificateResourceRefId;
	private String status;
	private String uploadDate;

	public CertificateListData() {
	}

	/**
	 * Each key falls back to empty text through JsonUtils, so a partial server record still yields
	 * an object with no null fields from this path.
	 */
	public CertificateListData(JSONObject jsonObject) {
		this.category = JsonUtils.getString(jsonObject, "Category", "");
		this.certificateResourceRefId = JsonUtils.getString(jsonObject, "CertificateResourceRefId", "");
		this.status = JsonUtils.getString(jsonObject, "Status", "");
		this.uploadDate = JsonUtils.getString(jsonObject, "UploadDate", "");

	}

	public String getCertificateResourceRefId() {
		return certificateResourceRefId;
	}

	public void setCertificateResourceRefId(String certificateResourceRefId) {
		this.certificateResourceRefId = certificateResourceRefId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(String uploadDate) {
		this.uploadDate = uploadDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.category);
		dest.writeString(this.status);
		dest.writeString(this.certificateResourceRefId);
		dest.writeString(this.uploadDate);
	}
}
