/*
 * Receives Firebase Cloud Messaging callbacks for incoming messages and new tokens and passes both
 * to the default superclass handling.
 */
package com.belrazo.eztalk.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String regId) {
        super.onNewToken(regId);
    }
}
