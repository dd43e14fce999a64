/*
 * Describes one guide programme: its identity, text, timing, purchase flags and the recording
 * state shown for it. Only isCurrent computes anything, comparing the stored start and duration
 * with the device clock.
 */
package com.raltatia.ui.model;

/**
 * A programme in the guide. Start and duration are in seconds: start is a Unix time.
 */
public class Event {

    private int mId;
    private String mName;
    private String mDescription;
    private int mStart;
    private int mDuration;
    /**
     * Starts empty, and setImageUrl turns null into empty, so getImageUrl never returns null.
     */
    private String mImageUrl = "";
    private String mPurchaseUrl;
    private boolean mPpv;
    private boolean mTicket;
    /**
     * Every new event starts as NONE until setDvrStatus changes it.
     */
    private EventDvrStatus mDvrStatus = EventDvrStatus.NONE;

    public Event(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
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

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl == null ? "" : imageUrl;
    }

    public String getPurchaseUrl() {
        return mPurchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        mPurchaseUrl = purchaseUrl;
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

    public EventDvrStatus getDvrStatus() {
        return mDvrStatus;
    }

    public void setDvrStatus(EventDvrStatus dvrStatus) {
        mDvrStatus = dvrStatus;
    }

    /**
     * True while the wall clock is within [start, start + duration).
     */
    public boolean isCurrent() {
        // Milliseconds divided by 1000 give seconds, the unit of mStart.
        long now = System.currentTimeMillis() / 1000;
        // The cast to long keeps start plus duration from overflowing int. For start 1000 and
        // duration 60 this is true for now 1000 to 1059 and false at 1060.
        return mStart <= now && now < (long) mStart + mDuration;
    }
}
