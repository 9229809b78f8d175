/*
 * Calls the renrirex channel's image checks on generated PNG files and compares their scores for
 * one rectangle of the image. Each image has a checkerboard left half and a flat grey right half,
 * so a rectangle of left 0 or left 32 picks out one kind of content. The test also covers argument
 * errors, unknown methods, and face detection results that are sent back to Dart only between
 * start_listen and stop_listen.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.neu.apps.feature.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RenrirexChannelTest {
    private static final String CHANNEL = "com.neu.apps/renrirex";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get()
            .getFlutterEngine().getDartExecutor();

    /** A 64x64 image whose left half is a black and white checkerboard and whose right half is one grey. */
    private String image(int leftGrey, int rightGrey) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The squares are 4 pixels wide: at x=5, y=0 the sum (1 + 0) is odd, so that pixel
                // takes 255 - leftGrey.
                int grey = x < 32 ? ((x / 4 + y / 4) % 2 == 0 ? leftGrey : 255 - leftGrey) : rightGrey;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the grey values reach the app exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private double score(String method, String path, int left) {
        // The rectangle always spans the full height and half the width, either 0..32 or 32..64.
        Map<String, Object> args = Map.of("filepath", path, "rect_left", left, "rect_top", 0, "rect_right", left + 32, "rect_bottom", 64);
        return (Double) dart.call(CHANNEL, method, args).get(0).value;
    }

    @Test
    public void scoresTheRegionOfTheImage() throws Exception {
        String checkered = image(0, 128);
        for (String method : new String[]{"detect_blur_id", "detect_blur_selfie"}) {
            // A black and white checkerboard has sharp edges and scores above 1000, while the flat
            // grey half scores 0.
            assertTrue(score(method, checkered, 0) > 1000);
            assertEquals(0, score(method, checkered, 32), 0.001);
        }
        String halves = image(20, 230);
        for (String method : new String[]{"detect_dark_id", "detect_dark_selfie"}) {
            // Half of the checkerboard pixels are 20 and half are 235, so their mean is 127.5, and
            // the flat half gives 230. The dark score therefore tracks mean brightness.
            assertEquals(127.5, score(method, halves, 0), 0.5);
            assertEquals(230, score(method, halves, 32), 0.5);
        }
    }

    @Test
    public void answersMissingArgumentsAndUnknownMethods() {
        assertEquals("[error MISSING_ARGUMENT: Filepath must exist]", dart.call(CHANNEL, "detect_blur_id", Map.of()).toString());
        // The error names the first missing rectangle value, which here is the top because left
        // and right are given.
        assertEquals("[error MISSING_ARGUMENT: Rect TOP must exist]",
                dart.call(CHANNEL, "detect_dark_selfie", Map.of("filepath", "x", "rect_left", 1, "rect_right", 2)).toString());
        assertEquals("[error FAILED: Method detect_all not implemented in CHANNEL com.neu.apps/renrirex]",
                dart.call(CHANNEL, "detect_all", null).toString());
    }

    @Test
    public void reportsFaceDetectionToDartOnlyWhileListening() throws Exception {
        String noFace = image(128, 128);
        assertEquals("[Renrirex Start Listen]", dart.call(CHANNEL, "start_listen", null).toString());
        // detect_face answers null at once and reports its result as an on_failure call invoked on
        // Dart.
        assertEquals("[null]", dart.call(CHANNEL, "detect_face", Map.of("filepath", noFace)).toString());
        assertEquals("[on_failure {error=No face found}]", dart.invoked.toString());
        dart.call(CHANNEL, "stop_listen", null);
        dart.call(CHANNEL, "detect_face", Map.of("filepath", noFace));
        // After stop_listen, a second detection invokes nothing on Dart.
        assertEquals(1, dart.invoked.size());
    }
}
