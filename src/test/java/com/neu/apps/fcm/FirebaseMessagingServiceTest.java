/*
 * Checks that the get_token call on the fcm channel answers with the latest token the messaging
 * service was handed: null before any token, then each new one, with an incoming message in
 * between leaving it alone.
 */
package com.neu.apps.fcm;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.neu.apps.feature.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {
    @Test
    public void getTokenAnswersTheLatestNewToken() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // The replies print as a list, so [null] is one reply carrying null because no token has
        // arrived yet.
        assertEquals("[null]", dart.call("com.neu.apps/fcm", "get_token", null).toString());
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onNewToken("t1");
        assertEquals("[t1]", dart.call("com.neu.apps/fcm", "get_token", null).toString());
        // An empty message between the two tokens must neither clear nor replace the stored token.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onNewToken("t2");
        assertEquals("[t2]", dart.call("com.neu.apps/fcm", "get_token", null).toString());
    }
}
