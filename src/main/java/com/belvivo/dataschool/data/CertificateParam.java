/*
 * Describes one field of a certificate form, whose type letter picks how its value is edited: "T"
 * for a text box, "P" for photos and "D" for a choice, per the header notes. It is filled from
 * JSON or a Parcel and may be bound to a row View. getValue pulls the latest text from that View,
 * and toJson sends it back. The Parcel carries type, content, text value, picture URLs and option
 * values in that order. The View binding is not parcelled and must be set again with setView after
 * unparcelling.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * content	String	内容
 * type	String	T输入框 P照片 D选择
 * textValue	String	From value / textview
 * picturesUrl	JSON ARRAY	照片的URL
 * value	JSON ARRAY
 */
public class CertificateParam implements Parcelable {
	private static final String logTag = CertificateListData.class.getSimpleName();

	/**
	 * Lists are read into the lists returned by getImages and getOptions, pictures first, matching
	 * writeToParcel.
	 */
	public static final Parcelable.Creator<CertificateParam> CREATOR = new Parcelable.Creator<CertificateParam>() {
		@Override
		public CertificateParam createFromParcel(Parcel source) {
			CertificateParam cerP = new CertificateParam();
			cerP.setType(source.readString());
			cerP.setContent(source.readString());
			cerP.setTextValue(source.readString());
			source.readStringList(cerP.getImages());
			source.readStringList(cerP.getOptions());
			return cerP;
		}

		@Override
		public CertificateParam[] newArray(int size) {
			return new CertificateParam[size];
		}
	};

	private String content;
	private String type;
	private String textValue;
	private ArrayList<String> picturesUrl = new ArrayList<>();
	private ArrayList<String> values = new ArrayList<>();

	/**
	 * Not written to the Parcel, so an unparcelled object has no view and getValue returns the
	 * stored text.
	 */
	private View view = null;

	public CertificateParam() {
	}

	public CertificateParam(JSONObject jsonObject) {
		this.content = JsonUtils.getString(jsonObject, "content", "");
		this.type = JsonUtils.getString(jsonObject, "type", "");
		this.textValue = JsonUtils.getString(jsonObject, "textValue", "");

		//place picturesUrl
		JSONArray pictureUrls = JsonUtils.getJsonArray(jsonObject, "picturesUrl");
		// Each entry is stored with a fixed base address prefixed, so picturesUrl holds full URLs
		// rather than the server's paths. An entry that throws JSONException is logged and
		// skipped, and the remaining entries are still read.
		if (pictureUrls != null && pictureUrls.length() > 0) {
			for (int j = 0; j < pictureUrls.length(); j++) {
				try {
					this.picturesUrl.add("http://www.campus-portal.example/SchoolApps" + pictureUrls.getString(j));
				}catch (JSONException e){
					Logger.logErrorMessage(logTag, e.toString());
				}
			}
		}

		// values
		JSONArray values = JsonUtils.getJsonArray(jsonObject, "value");
		// Options go into the values list. As with pictures, a failing entry is logged and the
		// loop continues.
		if (values != null && values.length() > 0) {
			for (int j = 0; j < values.length(); j++) {
				try {
					this.values.add(values.getString(j));
				}catch (JSONException e){
					Logger.logErrorMessage(logTag, e.toString());
				}
			}
		}
	}

	/**
	 * Calls getValue, so serializing also refreshes textValue from the bound view. Option values
	 * are not included in the result.
	 */
	public JSONObject toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("type", this.type);
			jsonObj.put("content", this.content);
			jsonObj.put("textValue", this.getValue());

			JSONArray pictureUrlArray = new JSONArray();
			if (this.picturesUrl.size() > 0) {
				for (int i = 0; i < this.picturesUrl.size(); i++) {
					pictureUrlArray.put(this.picturesUrl.get(i));
				}
			}
			jsonObj.put("picturesUrl", pictureUrlArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public ArrayList<String> getOptions() {
		return values;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public String getName() {
		return content;
	}

	public ArrayList<String> getImages() {
		return picturesUrl;
	}

	/**
	 * With no view bound, or a type other than T, D or P, the stored text is returned unchanged. A
	 * null type, a missing widget or a widget of the wrong class throws inside the try. That
	 * exception is logged and the last stored value is returned.
	 */
	public String getValue() {
		// Read from the bound view so the edited value is always the latest
		try {
			if (this.view != null) {
				if (this.type.equals("T")) {
					this.textValue = ((EditText) this.view.findViewById(R.id.value_editText)).getText().toString();
				} else if (this.type.equals("D") || this.type.equals("P")) {
					this.textValue = ((TextView) this.view.findViewById(R.id.value_textView)).getText().toString();
				}
			}
		}catch (Exception e){
			Logger.logErrorMessage(logTag, e.toString());
		}
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type);
		dest.writeString(this.content);
		dest.writeString(this.textValue);
		dest.writeStringList(this.picturesUrl);
		dest.writeStringList(this.values);
	}
}
