package com.cp.base.picker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of photos: its name, folder path, cover image, photo count and photos.
 */
public class AlbumInfo {

    private String name;
    private String path;
    private String imagePath;
    private int count;
    private boolean select;
    private List<PhotoInfo> list = new ArrayList<PhotoInfo>();

    public AlbumInfo() {
    }

    public AlbumInfo(String name, String path, String imagePath, int count, List<PhotoInfo> list) {
        this.name = name;
        this.path = path;
        this.imagePath = imagePath;
        this.count = count;
        this.list = list;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public List<PhotoInfo> getList() {
        return list;
    }

    public void addPhoto(PhotoInfo photo) {
        list.add(photo);
    }
}
