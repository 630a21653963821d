/*
 * Holds three display strings and a list of image paths for one certificate, and moves them across
 * a Parcel. The three texts have setters only, while the image list is exposed through its getter
 * so that callers and CREATOR fill it in place.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CertificateData implements Parcelable {
	private static final String logTag = CertificateData.class.getSimpleName();

	public static final Parcelable.Creator<CertificateData> CREATOR = new Parcelable.Creator<CertificateData>() {
		@Override
		public CertificateData createFromParcel(Parcel source) {
			CertificateData cer = new CertificateData();
			cer.setPrimaryText(source.readString());
			cer.setSecondaryText(source.readString());
			cer.setTertiaryText(source.readString());
			// Fills the list returned by the getter, which starts as an empty ArrayList. The list
			// is read last to match writeStringList at the end of writeToParcel.
			source.readStringList(cer.getImagePaths());
			return cer;
		}

		@Override
		public CertificateData[] newArray(int size) {
			return new CertificateData[size];
		}
	};

	private String primaryText;
	private String secondaryText;
	private String tertiaryText;
	/**
	 * Initialized eagerly so the getter never returns null and readStringList has a list to fill.
	 */
	private ArrayList<String> imagePaths = new ArrayList<>();

	public ArrayList<String> getImagePaths() {
		return imagePaths;
	}

	public void setPrimaryText(String primaryText) {
		this.primaryText = primaryText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}

	public void setTertiaryText(String tertiaryText) {
		this.tertiaryText = tertiaryText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(primaryText);
		dest.writeString(secondaryText);
		dest.writeString(tertiaryText);
		dest.writeStringList(imagePaths);
	}
}
