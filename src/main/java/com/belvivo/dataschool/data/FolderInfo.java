/*
 * Holds a class name and its list of AlbumFolder entries, built either from JSON or from a Parcel.
 * writeToParcel writes the name and then the typed list, and CREATOR reads them back in that same
 * order into the list held by a fresh instance.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class FolderInfo implements Parcelable {
    private static final String TAG = "FolderInfo";
    public static final Creator<FolderInfo> CREATOR = new Creator<FolderInfo>() {
        @Override
        public FolderInfo createFromParcel(Parcel source) {
            // The no-arg instance already holds an empty albumFolders list, and readTypedList
            // fills it in place through getAlbumFolders.
            FolderInfo info = new FolderInfo();
            info.setClassName(source.readString());
            source.readTypedList(info.getAlbumFolders(), AlbumFolder.CREATOR);
            return info;
        }

        @Override
        public FolderInfo[] newArray(int size) {
            return new FolderInfo[size];
        }
    };

    public FolderInfo(JSONObject folder) {
        // A missing "ClassName" or a bad element throws JSONException, which ends the loop;
        // folders added before that point stay in the list.
        try {
            className = folder.getString("ClassName");
            JSONArray folderArray = JsonUtils.getJsonArray(folder, "AlbumFolder");
            for (int i = 0; i < folderArray.length(); i++) {
                JSONObject obj = folderArray.getJSONObject(i);
                AlbumFolder album = new AlbumFolder(obj);
                albumFolders.add(album);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instance initializers run before any constructor body, so this list exists even though it is
     * declared after the JSON constructor that adds to it.
     */
    private ArrayList<AlbumFolder> albumFolders = new ArrayList<AlbumFolder>();
    private String className;

    public ArrayList<AlbumFolder> getAlbumFolders() {
        return albumFolders;
    }

    public FolderInfo() {
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The order must match createFromParcel: name first, list second.
        dest.writeString(className);
        dest.writeTypedList(albumFolders);
    }

}
