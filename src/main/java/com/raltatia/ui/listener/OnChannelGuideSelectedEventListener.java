/*
 * Callback for a selected guide event, with its channel, start and end values, previous position
 * and container view.
 */
package com.raltatia.ui.listener;

import android.widget.RelativeLayout;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;

public interface OnChannelGuideSelectedEventListener {
    void channelGuideSelected(Channel channel, Event event, int start, int end, int previousPosition, RelativeLayout eventContainer);
}
