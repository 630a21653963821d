/*
 * Models one attendance entry for a member: an item name and value, a comment, a dictionary item
 * reference, a sequence number, its own reference id and a selected value. Instances come from
 * JSON, from a Parcel, from a name alone, or as a field-by-field copy of another entry. The Parcel
 * writer and CREATOR share one fixed order of seven strings, with the int in sixth position.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class AttendanceData implements Parcelable{
	/**
	 * Reads the int sequence number between the dictionary item id and the ref id, matching
	 * writeToParcel. Moving it breaks every read that follows it.
	 */
	public static final Parcelable.Creator<AttendanceData> CREATOR = new Parcelable.Creator<AttendanceData>() {
		@Override
		public AttendanceData createFromParcel(Parcel source) {
			AttendanceData entity = new AttendanceData();
			entity.setMemberRefId(source.readString());
			entity.setItemName(source.readString());
			entity.setItemValue(source.readString());
			entity.setItemComment(source.readString());
			entity.setDictionaryItemRefId(source.readString());
			entity.setSequenceNum(source.readInt());
			entity.setRefId(source.readString());
			entity.setSelectedValue(source.readString());
			return entity;
		}

		@Override
		public AttendanceData[] newArray(int size) {
			return new AttendanceData[size];
		}
	};

	private String memberRefId;
	private String itemName;
	private String itemValue;
	private String itemComment;
	private String dictionaryItemRefId;
	private int sequenceNum;
	private String refId;
	private String selectedValue;

	public AttendanceData() {
	}

	/**
	 * Only the name is set. The other strings stay null and sequenceNum stays 0, and those nulls
	 * are what a Parcel would then carry.
	 */
	public AttendanceData(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * Copies every field through the source's getters. All fields are Strings or an int, so later
	 * setter calls on either object do not affect the other. Passing null throws
	 * NullPointerException.
	 */
	public AttendanceData(AttendanceData data) {
		memberRefId = data.getMemberRefId();
		itemName = data.getItemName();
		itemValue = data.getItemValue();
		itemComment = data.getItemComment();
		dictionaryItemRefId = data.getDictionaryItemRefId();
		sequenceNum = data.getSequenceNum();
		refId = data.getRefId();
		selectedValue = data.getSelectedValue();
	}

	/**
	 * Strings default to empty text and SequenceNum to 0, as passed to JsonUtils for each key.
	 */
	public AttendanceData(JSONObject jsonObject) {
		memberRefId = JsonUtils.getString(jsonObject, "MemberRefId", "");
		itemName = JsonUtils.getString(jsonObject, "ItemName", "");
		itemValue = JsonUtils.getString(jsonObject, "ItemValue", "");
		itemComment = JsonUtils.getString(jsonObject, "ItemComment", "");
		dictionaryItemRefId = JsonUtils.getString(jsonObject, "DictionaryItemRefId", "");
		sequenceNum = JsonUtils.getInt(jsonObject, "SequenceNum", 0);
		refId = JsonUtils.getString(jsonObject, "RefId", "");
		selectedValue = JsonUtils.getString(jsonObject, "SelectedValue", "");
	}

	public int getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(int sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getDictionaryItemRefId() {
		return dictionaryItemRefId;
	}

	public void setDictionaryItemRefId(String dictionaryItemRefId) {
		this.dictionaryItemRefId = dictionaryItemRefId;
	}

	public String getItemComment() {
		return itemComment;
	}

	public void setItemComment(String itemComment) {
		this.itemComment = itemComment;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	@Override
	public int describeContents() { return 0; }

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}

	public String getMemberRefId() {
		return memberRefId;
	}

	public void setMemberRefId(String memberRefId) {
		this.memberRefId = memberRefId;
	}

	public String getRefId() {
		return refId;
	}

	public void setSelectedValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.memberRefId);
		dest.writeString(this.itemName);
		dest.writeString(this.itemValue);
		dest.writeString(this.itemComment);
		dest.writeString(this.dictionaryItemRefId);
		dest.writeInt(this.sequenceNum);
		dest.writeString(this.refId);
		dest.writeString(this.selectedValue);
	}
}
