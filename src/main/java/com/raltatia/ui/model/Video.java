/*
 * Holds one library video's metadata, its stream and purchase data and its rating, and formats its
 * duration for display. Only the id and name are fixed by the constructor; every other field keeps
 * its default of null, zero or false until its setter runs. The class is Serializable and all its
 * fields are primitives or Strings, so an instance can be serialized whole.
 */
package com.raltatia.ui.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * A video of the library. The duration is in seconds.
 */
public class Video implements Serializable {

    private int mId;
    private String mName;
    private String mDescription;
    /**
     * Seconds, as the formatter below divides it by 3600 and 60.
     */
    private long mDuration;
    private String mImageUrl;
    private String mBigImageUrl;
    private boolean mAds;
    private int mChannelId;
    private String mTrickPlayUrl;
    private float mRating;
    private boolean mPpv;
    private boolean mTicket;
    private String mPurchaseUrl;
    /**
     * Kept as a String exactly as given; nothing here parses or formats it.
     */
    private String mPrice;
    private String mUrl;
    private String mExternalUrl;

    public Video(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * The duration as "h:mm:ss", or "m:ss" under an hour.
     */
    public String getDurationFormatted() {
        // Splits the duration into hours, leftover minutes and leftover seconds. 3725 s gives 1, 2
        // and 5, so "1:02:05"; 125 s gives 0 hours, so "2:05".
        long hours = mDuration / 3600;
        long minutes = (mDuration % 3600) / 60;
        long seconds = mDuration % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getBigImageUrl() {
        return mBigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        mBigImageUrl = bigImageUrl;
    }

    public void setAds(boolean ads) {
        mAds = ads;
    }

    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    public String getTrickPlayUrl() {
        return mTrickPlayUrl;
    }

    public void setTrickPlayUrl(String trickPlayUrl) {
        mTrickPlayUrl = trickPlayUrl;
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        mRating = rating;
    }

    public boolean isPpv() {
        return mPpv;
    }

    public void setPpv(boolean ppv) {
        mPpv = ppv;
    }

    public boolean hasTicket() {
        return mTicket;
    }

    public void setTicket(boolean ticket) {
        mTicket = ticket;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        mPurchaseUrl = purchaseUrl;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setExternalUrl(String externalUrl) {
        mExternalUrl = externalUrl;
    }
}
