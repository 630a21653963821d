/*
 * Holds one photo album record, built from a server JSON object or rebuilt from a Parcel, and
 * carries a UI selection flag next to the album data. The JSON constructor fills every album field
 * and always clears the selection. writeToParcel and CREATOR move all eight fields, selection
 * included, in one fixed order, which is what lets an album pass between Android components
 * intact.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.utils.Logger;

import org.json.JSONObject;

/**
 * AlbumRefId	String
 * AlbumName	 	String
 * LastUpdateTime	String
 * CreateTime	 	String
 * Thumbnail	String
 * CreateUserRefId	String
 * Number	int
 */
public class AlbumFolder implements  Parcelable {
	/**
	 * Tag for the warning written by the JSON constructor.
	 */
	private static final String logTag = AlbumFolder.class.getSimpleName();

	/**
	 * Reads fields in exactly the order writeToParcel writes them: six strings, the int count,
	 * then one byte for selection. Reordering either side shifts every later value into the wrong
	 * field.
	 */
	public static final Parcelable.Creator<AlbumFolder> CREATOR = new Parcelable.Creator<AlbumFolder>() {
		@Override
		public AlbumFolder createFromParcel(Parcel source) {
			AlbumFolder folder = new AlbumFolder();
			folder.setAlbumRefId(source.readString());
			folder.setAlbumName(source.readString());
			folder.setLastUpdateTime(source.readString());
			folder.setCreateTime(source.readString());
			folder.setThumbnail(source.readString());
			folder.setCreateUserRefId(source.readString());
			folder.setNumber(source.readInt());
			// Any nonzero byte counts as selected, while writeToParcel only ever writes 1 or 0.
			folder.setSelected(source.readByte() != 0 ? true : false);
			return folder;
		}

		@Override
		public AlbumFolder[] newArray(int size) {
			return new AlbumFolder[size];
		}
	};

	private String albumRefId;
	private String albumName;
	private String lastUpdateTime;
	private String createTime;
	private String thumbnail;
	private String createUserRefId;
	private int number;
	/**
	 * Selection is local UI state: it is never read from JSON, only set by callers or carried
	 * through a Parcel.
	 */
	private boolean selected = false;

	public AlbumFolder(){}
	/**
	 * Each key is read through JsonUtils with an empty-text default, and Number defaults to 0.
	 */
	public AlbumFolder(JSONObject jsonObject){
		this.albumRefId = JsonUtils.getString(jsonObject, "AlbumRefId", "");
		this.albumName = JsonUtils.getString(jsonObject, "AlbumName", "");
		this.lastUpdateTime = JsonUtils.getString(jsonObject, "LastUpdateTime", "");
		this.createTime = JsonUtils.getString(jsonObject, "CreateTime", "");
		this.thumbnail = JsonUtils.getString(jsonObject, "Thumbnail", "");
		this.createUserRefId = JsonUtils.getString(jsonObject, "CreateUserRefId", "");
		this.number = JsonUtils.getInt(jsonObject, "Number", 0);
		this.selected = false;
		// Logs name and count joined with no separator, e.g. album "Trip" with 12 items logs
		// "Trip12".
		Logger.logWarn(logTag, this.albumName+this.number);
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumRefId(String albumRefId) {
		this.albumRefId = albumRefId;
	}

	public String getAlbumRefId() {
		return albumRefId;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setCreateUserRefId(String createUserRefId) {
		this.createUserRefId = createUserRefId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.albumRefId);
		dest.writeString(this.albumName);
		dest.writeString(this.lastUpdateTime);
		dest.writeString(this.createTime);
		dest.writeString(this.thumbnail);
		dest.writeString(this.createUserRefId);
		dest.writeInt(this.number);
		// The boolean is stored as a single byte, 1 for selected and 0 otherwise, matched by the
		// byte read in CREATOR.
		dest.writeByte((byte) (this.selected ? 1 : 0));
	}
}
