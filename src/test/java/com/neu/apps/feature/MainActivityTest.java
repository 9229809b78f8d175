/*
 * Checks that MainActivity registers exactly these twelve channels in this order, and that the
 * Application's lifecycle state follows the activity: ACTIVE after setup, STOP after pause and
 * stop, DESTROYED after destroy.
 */
package com.neu.apps.feature;

import static org.junit.Assert.assertEquals;

import com.neu.apps.Application;

import app.model.LifecycleState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void registersTwelveChannelsAndReportsItsLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application application = (Application) controller.get().getApplication();
        // List.copyOf keeps the order channels() gives, so an added, dropped or reordered channel
        // fails this assertion.
        assertEquals(List.of("com.neu.apps/facebook-analytics", "com.neu.apps/fcm", "com.neu.apps/page",
                "com.neu.apps/webView", "com.neu.apps/dialog", "com.neu.apps/camera", "com.neu.apps/sms-retriever",
                "com.neu.apps/ssl-pinning", "com.neu.apps/local-notification", "com.neu.apps/notification",
                "com.neu.apps/mixpanel", "com.neu.apps/renrirex"),
                List.copyOf(controller.get().getFlutterEngine().getDartExecutor().channels()));
        assertEquals(LifecycleState.ACTIVE, application.getLifecycleState());
        // The state after pause alone is not checked; it is read only once stop has run.
        controller.pause().stop();
        assertEquals(LifecycleState.STOP, application.getLifecycleState());
        controller.destroy();
        assertEquals(LifecycleState.DESTROYED, application.getLifecycleState());
    }
}
