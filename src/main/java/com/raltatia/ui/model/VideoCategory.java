/*
 * A category's id and name, fixed at construction, and an image URL that stays null until
 * setImageUrl is called.
 */
package com.raltatia.ui.model;

public class VideoCategory {

    private int mId;
    private String mName;
    private String mImageUrl;

    public VideoCategory(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
