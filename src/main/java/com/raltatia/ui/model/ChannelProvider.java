/*
 * Keeps the loaded channels in load order in one process-wide instance, along with category and
 * genre maps that callers fill through the maps returned to them. The current channel is an index
 * into the list, so setCurrent, next and previous all depend on list order. Sorting or clearing
 * the list changes which channel that index points at.
 */
package com.raltatia.ui.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide list of the loaded channels and the current one. Lookups of an unknown id or
 * number, and the current channel of an empty list, throw IndexOutOfBoundsException.
 */
public class ChannelProvider {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ChannelProvider mInstance;

    private final List<Channel> mChannels = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so categories and genres come back in the order they
     * were added.
     */
    private final Map<String, ArrayList<Channel>> mCategories = new LinkedHashMap<>();
    private final Map<String, ArrayList<Channel>> mGenres = new LinkedHashMap<>();
    /**
     * An index into mChannels, not an id.
     */
    private int mCurrent = 0;
    private boolean mSocialBroadcasts;

    public static synchronized ChannelProvider getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelProvider();
        }
        return mInstance;
    }

    /**
     * The social broadcasts flag keeps its value.
     */
    public void clear() {
        mChannels.clear();
        mCategories.clear();
        mGenres.clear();
        mCurrent = 0;
    }

    /**
     * Duplicates are not checked, so the same channel can be added twice.
     */
    public void add(Channel channel) {
        mChannels.add(channel);
    }

    /**
     * The live list: callers sort it in place.
     */
    public List<Channel> getChannels() {
        return mChannels;
    }

    /**
     * The returned maps are the provider's own, so adding to them changes the provider.
     */
    public Map<String, ArrayList<Channel>> getCategories() {
        return mCategories;
    }

    public Map<String, ArrayList<Channel>> getGenres() {
        return mGenres;
    }

    public int getSize() {
        return mChannels.size();
    }

    public boolean isSocialBroadcasts() {
        return mSocialBroadcasts;
    }

    public void setSocialBroadcasts(boolean socialBroadcasts) {
        mSocialBroadcasts = socialBroadcasts;
    }

    /**
     * On an empty list, index 0 is out of range and the call throws.
     */
    public Channel getCurrent() {
        return mChannels.get(mCurrent);
    }

    public void setCurrent(Channel channel) {
        // Channel has no equals override, so indexOf matches by identity; a copy made with the
        // copy constructor is not found, and the current channel stays as it was.
        int index = mChannels.indexOf(channel);
        if (index >= 0) {
            mCurrent = index;
        }
    }

    public void setCurrentById(int id) {
        // getById throws for an unknown id, so the current channel does not change then.
        setCurrent(getById(id));
    }

    public boolean hasById(int id) {
        for (Channel channel : mChannels) {
            if (channel.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public Channel getById(int id) {
        for (Channel channel : mChannels) {
            if (channel.getId() == id) {
                return channel;
            }
        }
        throw new IndexOutOfBoundsException("No channel with id " + id);
    }

    /**
     * The first match in list order wins when numbers repeat.
     */
    public Channel getByNumber(int number) {
        for (Channel channel : mChannels) {
            if (channel.getNumber() == number) {
                return channel;
            }
        }
        throw new IndexOutOfBoundsException("No channel with number " + number);
    }

    /**
     * The channel after the current one, wrapping at the end. The current channel stays.
     */
    public Channel next() {
        // With 5 channels and current index 4, (4 + 1) % 5 = 0 gives the first channel. An empty
        // list makes the modulo throw ArithmeticException.
        return mChannels.get((mCurrent + 1) % mChannels.size());
    }

    /**
     * The channel before the current one, wrapping at the start. The current channel stays.
     */
    public Channel previous() {
        // Adding the size first keeps the operand non-negative: current index 0 of 5 gives (0 - 1
        // + 5) % 5 = 4, the last channel.
        return mChannels.get((mCurrent - 1 + mChannels.size()) % mChannels.size());
    }
}
