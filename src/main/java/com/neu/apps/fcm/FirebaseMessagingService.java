/*
 * Receives Firebase Cloud Messaging callbacks. An incoming message is only null-checked. Each
 * refreshed registration token is passed to the superclass, saved under the "token" key in the
 * shared PreferenceStore, and written to the debug log.
 */
package com.neu.apps.fcm;

import android.util.Log;

import app.core.common.storage.PreferenceStore;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.internal.Intrinsics;

public final class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * No action is taken on an incoming message beyond the Intrinsics.checkNotNullParameter call.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "remoteMessage");
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        super.onNewToken(token);


        // The key "token" is the one readers of PreferenceStore must use to find the latest
        // registration token.
        PreferenceStore.Companion.getInstance().save("token", token);
        Log.d("FCMService", "Refreshed token: " + token);
    }

}
