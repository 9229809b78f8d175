/*
 * Drives the camera channel from the Dart side through the test DartExecutor and checks each way
 * take_picture can answer. The first call asks for the CAMERA permission with request code 8, and
 * granting it makes the activity start an ACTION_IMAGE_CAPTURE intent. Robolectric's receiveResult
 * then stands in for the camera app's answer, and the Replies object collects what Dart would
 * receive.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.neu.apps.feature.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraChannelTest {
    /**
     * Each test builds its own activity through setup, so the Flutter engine and its channels
     * exist before the first call.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    private final String[] camera = {Manifest.permission.CAMERA};

    /** FileProvider keeps the first test's storage folder for the whole run, so one test captures. */
    @Test
    public void takePictureAnswersThePhotoTheGivenUriOrTheSavedThumbnailAndNothingWhenCancelled() throws Exception {
        // Nothing is answered yet, because the call waits for the permission result.
        DartExecutor.Replies replies = dart.call("com.neu.apps/camera", "take_picture", null);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow application as well as reported to the activity,
        // so the later calls in this test start the capture intent at once without asking again.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(8, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI goes through the FileProvider's pictures path, and its last segment is
        // the file name the app chose.
        assertEquals("content://com.neu.apps.fileprovider/pictures/" + output.getLastPathSegment(), output.toString());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // A successful capture with no result intent answers a one-element list holding the file:
        // URI of the file behind the EXTRA_OUTPUT content URI.
        String photo = (String) ((List<?>) replies.get(0).value).get(0);
        assertTrue(photo, photo.startsWith("file:/") && photo.endsWith("/Pictures/" + output.getLastPathSegment()));

        replies = dart.call("com.neu.apps/camera", "take_picture_quick", null);
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(capture.getBooleanExtra("android.intent.extra.quickCapture", false));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture answers an empty list, so the single reply prints as [].
        assertEquals("[[]]", replies.toString());

        replies = dart.call("com.neu.apps/camera", "take_picture", null);
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // When the camera returns a data URI, that URI is answered unchanged.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/7")));
        assertEquals("[[content://gallery/7]]", replies.toString());

        replies = dart.call("com.neu.apps/camera", "take_picture", null);
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A bare thumbnail in the "data" extra is saved through the content resolver under the
        // Pictures relative path, and the test decodes it back to check its 64x48 size.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        List<?> thumbnail = (List<?>) replies.get(0).value;
        assertEquals(1, thumbnail.size());
        Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse((String) thumbnail.get(0))));
        assertEquals("64x48", saved.getWidth() + "x" + saved.getHeight());
        assertEquals("Pictures", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void aDeniedPermissionAnswersPermissionDenied() {
        DartExecutor.Replies replies = dart.call("com.neu.apps/camera", "take_picture", null);
        // A denied result answers a PERMISSION_DENIED error instead of starting the camera.
        activity.onRequestPermissionsResult(8, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[error PERMISSION_DENIED: Camera permission was denied]", replies.toString());
    }
}
