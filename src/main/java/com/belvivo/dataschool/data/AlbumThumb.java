/*
 * Represents one picture inside an album, with links to its thumbnail and full image plus creator
 * and category text. It is filled from a server JSON object or from a Parcel. writeToParcel and
 * CREATOR exchange the same seven strings in the same order, which lets the object travel between
 * Android components.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

/**
 * AlbumDetailRefId	String
 * AlbumDetailName	String
 * CreateTime	String
 * CreateUserRefId	String
 * ThumbnailURL	String
 * ImageURL	String
 * ThumbnailCategory	String
 */
public class AlbumThumb implements Parcelable
{
	/**
	 * Reading order mirrors writeToParcel exactly: detail id, name, create time, creator id,
	 * thumbnail URL, image URL, category. A change on one side must be matched on the other, or
	 * values land in the wrong fields without any error, since all are strings.
	 */
	public static final Parcelable.Creator<AlbumThumb> CREATOR = new Parcelable.Creator<AlbumThumb>()
	{
		@Override
		public AlbumThumb createFromParcel(Parcel source) {
			AlbumThumb thumb = new AlbumThumb();
			thumb.setAlbumDetailRefId(source.readString());
			thumb.setAlbumDetailName(source.readString());
			thumb.setCreateTime(source.readString());
			thumb.setCreateUserRefId(source.readString());
			thumb.setThumbnailUrl(source.readString());
			thumb.setImageUrl(source.readString());
			thumb.setThumbnailCategory(source.readString());

			return thumb;
		}

		@Override
		public AlbumThumb[] newArray(int size) {
			return new AlbumThumb[size];
		}
	};

	private String thumbnailUrl;
	private String imageUrl;
	private String albumDetailRefId;
	private String albumDetailName;
	private String createTime;
	private String createUserRefId;
	private String thumbnailCategory;
	public AlbumThumb(){}
	/**
	 * JSON keys differ from the field names, e.g. "ThumbnailURL" feeds thumbnailUrl and "ImageURL"
	 * feeds imageUrl. Each lookup goes through JsonUtils with an empty-text default.
	 */
	public AlbumThumb(JSONObject jsonObject){
		this.albumDetailRefId = JsonUtils.getString(jsonObject, "AlbumDetailRefId", "");
		this.albumDetailName = JsonUtils.getString(jsonObject, "AlbumDetailName", "");
		this.createTime = JsonUtils.getString(jsonObject, "CreateTime", "");
		this.createUserRefId = JsonUtils.getString(jsonObject, "CreateUserRefId", "");
		this.thumbnailUrl = JsonUtils.getString(jsonObject, "ThumbnailURL", "");
		this.imageUrl = JsonUtils.getString(jsonObject, "ImageURL", "");
		this.thumbnailCategory = JsonUtils.getString(jsonObject, "ThumbnailCategory", "");
	}

	public String getAlbumDetailRefId() {
		return albumDetailRefId;
	}

	public void setAlbumDetailName(String albumDetailName) {
		this.albumDetailName = albumDetailName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setAlbumDetailRefId(String albumDetailRefId) {
		this.albumDetailRefId = albumDetailRefId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getThumbnailCategory() {
		return thumbnailCategory;
	}

	public void setCreateUserRefId(String createUserRefId) {
		this.createUserRefId = createUserRefId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setThumbnailCategory(String thumbnailCategory) {
		this.thumbnailCategory = thumbnailCategory;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is not the declaration order; it follows the sequence CREATOR reads.
		dest.writeString(this.albumDetailRefId);
		dest.writeString(this.albumDetailName);
		dest.writeString(this.createTime);
		dest.writeString(this.createUserRefId);
		dest.writeString(this.thumbnailUrl);
		dest.writeString(this.imageUrl);
		dest.writeString(this.thumbnailCategory);
	}
}
