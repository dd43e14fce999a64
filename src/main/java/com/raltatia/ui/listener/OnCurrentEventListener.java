/*
 * Callback that passes the channel whose current event is reported.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

public interface OnCurrentEventListener {
    void onCurrentEvent(Channel channel);
}
