/*
 * Mutable holder of one channel's data. A channel is built with only a number and a name, and the
 * rest is filled in field by field through setters. The copy constructor copies every field into a
 * new instance that can be changed on its own, except that both share the same current Event
 * object.
 */
package com.raltatia.ui.model;

/**
 * A live or radio channel. The list loads the number, name, logo and flags; the player fills in
 * the stream URL and entitlement fields from the channel details.
 */
public class Channel {

    /**
     * Stays 0 until setId, since neither constructor sets it. ChannelProvider uses it for lookups,
     * and Utils puts it in the Cast custom data.
     */
    private int mId;
    /**
     * Used by ChannelProvider's number lookup; getFormattedNumber gives its plain decimal text, so
     * 7 becomes "7".
     */
    private int mNumber;
    private String mName;
    private String mDescription;
    /**
     * Null until set; Utils builds no Cast media while it is null or empty.
     */
    private String mUrl;
    private String mImageUrl;
    private String mGenre;
    /**
     * The link the external app is opened with; while it is null or empty, Utils shows a message
     * instead.
     */
    private String mTveUrl;
    /**
     * Optional extra sent with that link, and only when it is not empty.
     */
    private String mTveProgramId;
    /**
     * Starts as "uniform"; the copy constructor keeps the source's value.
     */
    private String mStretching = "uniform";
    /**
     * Picks audio metadata and an audio content type when the channel is cast.
     */
    private boolean mIsRadio;
    private boolean mIsTvEverywhere;
    private boolean mIsSling;
    private boolean mIsHd;
    private boolean mIsAdult;
    private boolean mIsCatchUpTv;
    private boolean mIsPremium;
    private boolean mOmniverse;
    private boolean mDvr;
    private boolean mLiveDvr;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    private boolean mLive = true;
    private boolean mFreePreview;
    /**
     * Like the membership timeout, a plain int with no unit fixed by this class; 0 until set.
     */
    private int mFreePreviewTimeout;
    private boolean mRequiredMembership;
    private int mRequiredMembershipTimeout;
    /**
     * The membership title and info texts stay null until set.
     */
    private String mRequiredMembershipTitle;
    private String mRequiredMembershipInfo;
    private boolean mPeer5;
    /**
     * Null until setCurrentEvent is called.
     */
    private Event mCurrentEvent;

    /**
     * Only the number and name are set. The id stays 0, the other strings stay null except
     * stretching, and every flag is false except live.
     */
    public Channel(int number, String name) {
        mNumber = number;
        mName = name;
    }

    /**
     * Every field added to the class must also be copied here, or copies will silently lose it.
     */
    public Channel(Channel other) {
        mId = other.mId;
        mNumber = other.mNumber;
        mName = other.mName;
        mDescription = other.mDescription;
        mUrl = other.mUrl;
        mImageUrl = other.mImageUrl;
        mGenre = other.mGenre;
        mTveUrl = other.mTveUrl;
        mTveProgramId = other.mTveProgramId;
        mStretching = other.mStretching;
        mIsRadio = other.mIsRadio;
        mIsTvEverywhere = other.mIsTvEverywhere;
        mIsSling = other.mIsSling;
        mIsHd = other.mIsHd;
        mIsAdult = other.mIsAdult;
        mIsCatchUpTv = other.mIsCatchUpTv;
        mIsPremium = other.mIsPremium;
        mOmniverse = other.mOmniverse;
        mDvr = other.mDvr;
        mLiveDvr = other.mLiveDvr;
        mLive = other.mLive;
        mFreePreview = other.mFreePreview;
        mFreePreviewTimeout = other.mFreePreviewTimeout;
        mRequiredMembership = other.mRequiredMembership;
        mRequiredMembershipTimeout = other.mRequiredMembershipTimeout;
        mRequiredMembershipTitle = other.mRequiredMembershipTitle;
        mRequiredMembershipInfo = other.mRequiredMembershipInfo;
        mPeer5 = other.mPeer5;
        // The reference is copied, not the Event, so changes to it show through both channels.
        mCurrentEvent = other.mCurrentEvent;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getNumber() {
        return mNumber;
    }

    public String getFormattedNumber() {
        return String.valueOf(mNumber);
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

    /**
     * Set later from the channel details; read by Utils when building Cast media.
     */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    public String getTveUrl() {
        return mTveUrl;
    }

    public void setTveUrl(String tveUrl) {
        mTveUrl = tveUrl;
    }

    public String getTveProgramId() {
        return mTveProgramId;
    }

    public void setTveProgramId(String tveProgramId) {
        mTveProgramId = tveProgramId;
    }

    public void setStretching(String stretching) {
        mStretching = stretching;
    }

    public boolean isRadio() {
        return mIsRadio;
    }

    public void setIsRadio(boolean isRadio) {
        mIsRadio = isRadio;
    }

    public boolean isTvEverywhere() {
        return mIsTvEverywhere;
    }

    public void setIsTvEverywhere(boolean isTvEverywhere) {
        mIsTvEverywhere = isTvEverywhere;
    }

    public boolean isSling() {
        return mIsSling;
    }

    public void setIsSling(boolean isSling) {
        mIsSling = isSling;
    }

    public boolean isHd() {
        return mIsHd;
    }

    public void setIsHd(boolean isHd) {
        mIsHd = isHd;
    }

    public boolean isAdult() {
        return mIsAdult;
    }

    public void setIsAdult(boolean isAdult) {
        mIsAdult = isAdult;
    }

    public boolean isCatchUpTv() {
        return mIsCatchUpTv;
    }

    public void setIsCatchUpTv(boolean isCatchUpTv) {
        mIsCatchUpTv = isCatchUpTv;
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    public void setIsPremium(boolean isPremium) {
        mIsPremium = isPremium;
    }

    public boolean isOmniverse() {
        return mOmniverse;
    }

    public void setOmniverse(boolean omniverse) {
        mOmniverse = omniverse;
    }

    public void setDvr(boolean dvr) {
        mDvr = dvr;
    }

    public boolean hasLiveDvr() {
        return mLiveDvr;
    }

    public void setLiveDvr(boolean liveDvr) {
        mLiveDvr = liveDvr;
    }

    public boolean isLive() {
        return mLive;
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    public boolean isFreePreview() {
        return mFreePreview;
    }

    public void setFreePreview(boolean freePreview) {
        mFreePreview = freePreview;
    }

    public int getFreePreviewTimeout() {
        return mFreePreviewTimeout;
    }

    public void setFreePreviewTimeout(int freePreviewTimeout) {
        mFreePreviewTimeout = freePreviewTimeout;
    }

    public boolean isRequiredMembership() {
        return mRequiredMembership;
    }

    public void setRequiredMembership(boolean requiredMembership) {
        mRequiredMembership = requiredMembership;
    }

    public int getRequiredMembershipTimeout() {
        return mRequiredMembershipTimeout;
    }

    public void setRequiredMembershipTimeout(int requiredMembershipTimeout) {
        mRequiredMembershipTimeout = requiredMembershipTimeout;
    }

    public String getRequiredMembershipTitle() {
        return mRequiredMembershipTitle;
    }

    public void setRequiredMembershipTitle(String requiredMembershipTitle) {
        mRequiredMembershipTitle = requiredMembershipTitle;
    }

    public String getRequiredMembershipInfo() {
        return mRequiredMembershipInfo;
    }

    public void setRequiredMembershipInfo(String requiredMembershipInfo) {
        mRequiredMembershipInfo = requiredMembershipInfo;
    }

    public void setPeer5(boolean peer5) {
        mPeer5 = peer5;
    }

    /**
     * Returns the stored object itself, so changes to it also show in any copy that shares it.
     */
    public Event getCurrentEvent() {
        return mCurrentEvent;
    }

    public void setCurrentEvent(Event currentEvent) {
        mCurrentEvent = currentEvent;
    }
}
