package com.neu.apps.fcm;

import android.util.Log;

import app.core.common.storage.PreferenceStore;
import d.f.d.c0.n0;

import k.t.d.e_2;
import k.t.d.g_2;

public final class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    public static final Companion companion = new Companion(null);

    /**
     * No action is taken on an incoming message beyond the g_2.e call.
     */
    @Override
    public void onMessageReceived(n0 remoteMessage) {
        g_2.e(remoteMessage, "remoteMessage");
    }

    @Override
    public void onNewToken(String token) {
        g_2.e(token, "token");
        super.onNewToken(token);


        // Readers of PreferenceStore must use this same "token" key to get the latest value.
        PreferenceStore.Companion.getInstance().save("token", token);
        Log.d("FCMService", g_2.j("Refreshed token: ", token));
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(e_2 marker) {
            this();
        }
    }

}
