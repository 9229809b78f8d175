/*
 * Robolectric sets up MainActivity, then each test calls a channel through the activity's Dart
 * executor and checks the reply's text. It also checks what reached the SDK: for Mixpanel, a post
 * to a local HTTP server; for Facebook, the SDK's debug log.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.neu.apps.R;
import com.neu.apps.feature.MainActivity;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsChannelsTest {
    /**
     * setup drives the activity through create, start and resume before any test runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();

    @Test
    public void trackedEventsReachMixpanelWhenTheActivityFlushes() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded as its URI and body joined by a space, which is later split
            // at " data=".
            received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        server.start();
        try {
            MixpanelAPI.getInstance(controller.get(), controller.get().getString(R.string.mixpanel_token), false)
                    .setServerURL("http://127.0.0.1:" + server.getAddress().getPort());
            assertEquals("[null]", dart.call("com.neu.apps/mixpanel", "track", Map.of("event", "loan_applied", "properties", Map.of("amount", 500000))).toString());
            // With an empty argument map the event is null, so this call fails before reaching
            // Mixpanel and only the first call tracks an event.
            assertEquals("[error MISSING_ARGUMENT: Event must exist]", dart.call("com.neu.apps/mixpanel", "track", Map.of()).toString());
            // The test relies on destroying the activity to send the queue; poll then waits up to
            // 20 seconds for the post.
            controller.destroy();
            String[] request = received.poll(20, TimeUnit.SECONDS).split(" data=");
            assertEquals("/track/?ip=1", request[0]);
            // The data parameter is URL-encoded Base64 of the event JSON, so it is decoded in that
            // order.
            String events = new String(Base64.getDecoder().decode(URLDecoder.decode(request[1], "UTF-8")), StandardCharsets.UTF_8);
            assertTrue(events, events.contains("\"event\":\"loan_applied\"") && events.contains("\"amount\":500000"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loggedEventsReachTheFacebookLogger() {
        // Debug mode with APP_EVENTS logging makes the SDK log each created event under the
        // FacebookSDK.AppEvents tag, where ShadowLog captures it.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        assertEquals("[null]", dart.call("com.neu.apps/facebook-analytics", "log_event", Map.of("name", "loan_applied", "parameters", Map.of("tenor", 3))).toString());
        String created = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").get(0).msg;
        // The tenor 3 appears as "3" because the channel stores every parameter with putString.
        assertTrue(created, created.startsWith("Created app event '{\"_eventName\":\"loan_applied\"") && created.contains("\"tenor\":\"3\""));
        assertEquals("[error MISSING_ARGUMENT: Name must exist]", dart.call("com.neu.apps/facebook-analytics", "log_event", Map.of()).toString());
    }
}
