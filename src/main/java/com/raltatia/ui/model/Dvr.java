/*
 * Holds one recording as the event it records, the channel it was made on, its status and, once
 * set, its playable video, with Channel and Video as nested value types of this class. The event,
 * the channel and the video's image and HLS URLs are fixed at construction. The status, the video
 * and the video's extra artwork, duration and trick-play URL are set afterwards.
 */
package com.raltatia.ui.model;

/**
 * A recording of an event on a channel. Only READY recordings carry a video.
 */
public class Dvr {

    private Event mEvent;
    private Channel mChannel;
    private DvrStatus mStatus;
    /**
     * Null until setVideo is called, because the constructor never sets it; setStatus leaves it
     * unchanged, so only callers keep status and video in step.
     */
    private Video mVideo;

    public Dvr(Event event, Channel channel, DvrStatus status) {
        mEvent = event;
        mChannel = channel;
        mStatus = status;
    }

    public Event getEvent() {
        return mEvent;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public DvrStatus getStatus() {
        return mStatus;
    }

    public void setStatus(DvrStatus status) {
        mStatus = status;
    }

    public Video getVideo() {
        return mVideo;
    }

    public void setVideo(Video video) {
        mVideo = video;
    }

    public static class Channel {

        private int mId;
        private String mName;
        private String mImageUrl;

        public Channel(int id, String name, String imageUrl) {
            mId = id;
            mName = name;
            mImageUrl = imageUrl;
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
    }

    /**
     * Inside Dvr this name means this nested type, not the model package's top-level Video class.
     */
    public static class Video {

        private String mImageUrl;
        private String mHlsUrl;
        private String mBigImageUrl;
        /**
         * Zero until setDuration is called.
         */
        private int mDuration;
        private String mTrickPlayUrl;

        public Video(String imageUrl, String hlsUrl) {
            mImageUrl = imageUrl;
            mHlsUrl = hlsUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public String getHlsUrl() {
            return mHlsUrl;
        }

        public String getBigImageUrl() {
            return mBigImageUrl;
        }

        public void setBigImageUrl(String bigImageUrl) {
            mBigImageUrl = bigImageUrl;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public String getTrickPlayUrl() {
            return mTrickPlayUrl;
        }

        public void setTrickPlayUrl(String trickPlayUrl) {
            mTrickPlayUrl = trickPlayUrl;
        }
    }
}
