/*
 * Exercises the local-notification and notification channels through the test DartExecutor and
 * reads what they post from Robolectric's ShadowNotificationManager. A posted notification's
 * contentIntent is turned back into its saved Intent, and that Intent is delivered to an activity
 * to act as a user's tap. The app answers a tap either as a reply to the pending show call or as
 * an open_page message to Dart.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.neu.apps.feature.MainActivity;

import d.l.a.notify.NotificationHelper;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Each posted notification must use the neu_default channel, and the Intent that a tap would
     * send is returned.
     */
    private Intent tap(Notification notification) {
        assertEquals("neu_default", notification.getChannelId());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void localNotificationIsAnsweredWhenTapped() {
        DartExecutor.Replies replies = dart.call("com.neu.apps/local-notification", "show", Map.of("id", 3, "title", "Tagihan", "body", "Jatuh tempo besok"));
        Notification notification = notifications.getNotification(3);
        assertEquals("Tagihan", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jatuh tempo besok", notification.extras.getString(Notification.EXTRA_TEXT));
        // show keeps its call open until the notification is tapped.
        assertTrue(replies.isEmpty());
        controller.newIntent(tap(notification));
        // A second tap adds no reply, so the show call is answered only once.
        controller.newIntent(tap(notification));
        assertEquals("[true]", replies.toString());
    }

    @Test
    public void notificationOpensItsPageWhenTapped() {
        // show_notification answers null as soon as it posts, without waiting for a tap.
        assertEquals("[null]", dart.call("com.neu.apps/notification", "show_notification",
                Map.of("id", 5, "title", "Pinjaman", "body", "Disetujui", "code", "loan-detail")).toString());
        Notification notification = notifications.getNotification(5);
        assertEquals("Disetujui", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap Intent starts a fresh MainActivity, which sends open_page on the page channel
        // with the notification's code as the name.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup().get();
        assertEquals("[{\"name\":\"loan-detail\"}]",
                opened.getFlutterEngine().getDartExecutor().listen("com.neu.apps/page", "open_page").toString());

        dart.call("com.neu.apps/notification", "show_notification", Map.of("title", "No id", "body", "Dropped"));
        // A notification without an id is not posted, so only the one with id 5 remains.
        assertEquals(1, notifications.size());
    }

    @Test
    public void loadsTheAppFonts() {
        assertNotNull(NotificationHelper.INSTANCE.loadBoldFont(controller.get()));
        assertNotNull(NotificationHelper.INSTANCE.loadRegularFont(controller.get()));
    }
}
