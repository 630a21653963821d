package com.darsh.multipleimageselect.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in for darsh's MultipleImageSelect Image (served by no registry here): one image, as
 * AlbumSelectActivity returns it under "images".
 */
public class Image implements Parcelable {
    public long id;
    public String name;
    public String path;
    public boolean selected;

    public Image(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source.readLong(), source.readString(), source.readString(), source.readInt() != 0);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
