/*
 * Receives Firebase Cloud Messaging pushes; onMessageReceived passes each message to the base
 * FirebaseMessagingService and adds no handling of its own.
 */
package com.raltatia.ui.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RadioFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = RadioFcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }
}
