/*
 * Checks the SMS retriever plugin on a device without Play Services. start_listen fails
 * asynchronously, so its reply is polled through the main looper. SMS_RETRIEVED broadcasts still
 * reach the plugin's receiver and are forwarded to Dart as invoked methods.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.neu.apps.feature.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverPluginTest {
    @Test
    public void startListenFailsWithoutPlayServicesAndRetrievedSmsReachDart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        DartExecutor.Replies replies = dart.call("com.neu.apps/sms-retriever", "start_listen", null);
        // The test waits up to 100 times 50 ms, idling the main looper so a reply posted from
        // another thread is delivered.
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reply carries the Play Services status code 17 and its message for the unavailable
        // API.
        assertTrue(replies.toString(), replies.toString().startsWith("[error FAILED: 17: API: SmsRetriever.API is not available on this device."));

        // A SUCCESS status with a message is forwarded as on_sms_received with the message text.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 1234"));
        // A TIMEOUT status is forwarded as on_timeout with no argument.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
        // Idling the main looper delivers both broadcasts in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[on_sms_received Your code is 1234, on_timeout null]", dart.invoked.toString());
    }
}
