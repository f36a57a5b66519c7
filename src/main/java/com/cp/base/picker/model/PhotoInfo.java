package com.cp.base.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo found in the media store: its index in the scan, its file and its folder, and
 * whether it is picked.
 */
public class PhotoInfo implements Parcelable {

    private int id;
    private String imagePath;
    private String parentPath;
    private boolean isChoose;

    public static final Parcelable.Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }

        @Override
        public PhotoInfo createFromParcel(Parcel source) {
            return new PhotoInfo(source);
        }
    };

    public PhotoInfo(int id, String imagePath, String parentPath) {
        this.id = id;
        this.imagePath = imagePath;
        this.parentPath = parentPath;
    }

    public PhotoInfo(Parcel in) {
        id = in.readInt();
        imagePath = in.readString();
        parentPath = in.readString();
        isChoose = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imagePath);
        dest.writeString(parentPath);
        dest.writeInt(isChoose ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getParentPath() {
        return parentPath;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setIsChoose(boolean isChoose) {
        this.isChoose = isChoose;
    }

    @Override
    public String toString() {
        return "PhotoInfo{id=" + id + ", imagePath=" + imagePath + ", isChoose=" + isChoose + "}";
    }
}
