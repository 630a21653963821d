/*
 * Holds one shared document record: creator ids, a type, a display name, a storage path and the
 * document's own ref id, all as text. It is built from a server JSON object or from a Parcel.
 * writeToParcel and CREATOR exchange the six strings in declaration order, so a new field must be
 * added to both at the same position.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

/**
 * CreateUserRefId	String
 * Type	String
 * CreateUserId	String
 * DocumentName	String
 * DocumentPath	String
 * RefId	String
 */
public class DocumentDocsEntity implements Parcelable{

	/**
	 * Reads the six strings in the same sequence writeToParcel writes them. A mismatch silently
	 * assigns values to the wrong fields, since all of them are strings.
	 */
	public static final Parcelable.Creator<DocumentDocsEntity> CREATOR = new Parcelable.Creator<DocumentDocsEntity>() {
		@Override
		public DocumentDocsEntity createFromParcel(Parcel source) {
			DocumentDocsEntity entity = new DocumentDocsEntity();
			entity.setCreateUserRefId(source.readString());
			entity.setType(source.readString());
			entity.setCreateUserId(source.readString());
			entity.setDocumentName(source.readString());
			entity.setDocumentPath(source.readString());
			entity.setRefId(source.readString());
			return entity;
		}

		@Override
		public DocumentDocsEntity[] newArray(int size) {
			return new DocumentDocsEntity[size];
		}
	};

	private String createUserRefId;
	private String type;
	private String createUserId;
	private String documentName;
	private String documentPath;
	private String refId;

	public DocumentDocsEntity() {
	}

	/**
	 * Each key is read through JsonUtils with an empty-text default. An object made with the
	 * no-argument constructor instead keeps null fields, and a Parcel carries those nulls through
	 * writeString and readString.
	 */
	public DocumentDocsEntity(JSONObject jsonObject) {
		this.createUserRefId = JsonUtils.getString(jsonObject, "CreateUserRefId", "");
		this.type = JsonUtils.getString(jsonObject, "Type", "");
		this.createUserId = JsonUtils.getString(jsonObject, "CreateUserId", "");
		this.documentName = JsonUtils.getString(jsonObject, "DocumentName", "");
		this.documentPath = JsonUtils.getString(jsonObject, "DocumentPath", "");
		this.refId = JsonUtils.getString(jsonObject, "RefId", "");
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public String getDocumentPath() {
		return documentPath;
	}

	public void setCreateUserRefId(String createUserRefId) {
		this.createUserRefId = createUserRefId;
	}

	public String getRefId() {
		return refId;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getType() {
		return type;
	}

	public void setDocumentPath(String documentPath) {
		this.documentPath = documentPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.createUserRefId);
		dest.writeString(this.type);
		dest.writeString(this.createUserId);
		dest.writeString(this.documentName);
		dest.writeString(this.documentPath);
		dest.writeString(this.refId);
	}
}
