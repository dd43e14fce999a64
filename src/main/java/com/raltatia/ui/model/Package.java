/*
 * Plain holder for a subscription plan's id, name, description and price, and whether the user
 * holds it, plus a channel list that callers fill in place.
 */
package com.raltatia.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription plan. Its channel list holds thumbnails only, filled in by the package screens.
 */
public class Package {

    private int mId;
    private String mName;
    private String mDescription;
    private double mPrice;
    private boolean mHasSubscription;
    /**
     * Created once and never replaced; getChannels returns this same list, so adding to the
     * returned list changes the package.
     */
    private final List<Channel> mChannels = new ArrayList<>();

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public boolean hasSubscription() {
        return mHasSubscription;
    }

    public void setHasSubscription(boolean hasSubscription) {
        mHasSubscription = hasSubscription;
    }

    public List<Channel> getChannels() {
        return mChannels;
    }
}
