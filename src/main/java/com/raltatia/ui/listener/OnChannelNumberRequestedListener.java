/*
 * Callback carrying a requested channel number.
 */
package com.raltatia.ui.listener;

public interface OnChannelNumberRequestedListener {
    void onChannelNumberRequested(int channelNumber);
}
