/*
 * Bridges Dart calls to native image checks and capture screens. handleMethodCall sends each
 * method name to a handler. The four blur and dark handlers decode an image file and a rectangle
 * and return the detector's verdict directly, while detect_face answers at once and leaves the
 * outcome to the listener. take_ktp and take_liveness start an activity and park the Dart reply in
 * pendingResult, which onActivityResult later completes and clears. onSuccess and onFailure push
 * face results or errors back to Dart as on_success and on_failure calls on the same channel.
 */
package app.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.neu.apps.feature.IDCaptureActivity;
import com.neu.apps.feature.LivenessMLKitActivity;

import face.verification.sdk.FaceResult;
import face.verification.sdk.ImageQualityDetector;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connects the "com.neu.apps/renrirex" method channel to an ImageQualityDetector and to the ID
 * capture and liveness screens. setupChannel must run before any handler or callback, because
 * renrirex and platformChannel are only assigned there.
 */
public final class RenrirexChannel {
    /**
     * Kept from the constructor and handed to the detector by every start_listen call, so repeated
     * start_listen calls install the same listener.
     */
    final public ImageQualityDetector.Listener listener;
    final public FlutterEngine flutterEngine;
    final public Activity activity;
    public MethodChannel platformChannel;
    /**
     * Built from the activity's assets in setupChannel and shared by every detect and listen
     * handler.
     */
    public ImageQualityDetector renrirex;
    /**
     * Holds the Dart call that waits for an activity result, until it is answered. Only one is
     * held, so a second take_ktp or take_liveness before the first returns overwrites it, and the
     * earlier call gets no reply from here.
     */
    public MethodCall pendingCall;
    /**
     * Reply for the screen started by takeKtp or takeLiveness; onActivityResult answers it at most
     * once and then sets it to null, so a later result with nothing held is dropped.
     */
    public MethodChannel.Result pendingResult;

    public RenrirexChannel(FlutterEngine flutterEngine, Activity activity, ImageQualityDetector.Listener listener) {
        this.flutterEngine = flutterEngine;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Calling this again builds a new detector and channel, and the new handler takes over the
     * channel name on that engine.
     */
    public final void setupChannel() {
        renrirex = new ImageQualityDetector(activity.getAssets());
        platformChannel = new MethodChannel(flutterEngine.getDartExecutor(), "com.neu.apps/renrirex");
        platformChannel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    /**
     * Every recognised name returns right after its handler runs. A null or unknown name falls
     * through to the FAILED error, whose message then reads "Method null not implemented..." for a
     * null name.
     */
    public static final void handleMethodCall(RenrirexChannel channel, MethodCall call, MethodChannel.Result result) {
        if (call.method != null) {
            switch (call.method) {
                case "detect_blur_id":
                    channel.detectBlurId(call, result);
                    return;
                case "detect_blur_selfie":
                    channel.detectBlurSelfie(call, result);
                    return;
                case "detect_dark_id":
                    channel.detectDarkId(call, result);
                    return;
                case "detect_dark_selfie":
                    channel.detectDarkSelfie(call, result);
                    return;
                case "detect_face":
                    channel.detectFace(call, result);
                    return;
                case "start_listen":
                    channel.startListen(result, channel.listener);
                    return;
                case "stop_listen":
                    channel.stopListen(result);
                    return;
                case "take_ktp":
                    channel.takeKtp(call, result);
                    return;
                case "take_liveness":
                    channel.takeLiveness(call, result);
                    return;
                default:
                    break;
            }
        }
        result.error("FAILED", "Method " + call.method + " not implemented in CHANNEL com.neu.apps/renrirex", null);
    }

    /**
     * Reads filepath and then the four rect edges in the order left, right, top, bottom, and
     * answers MISSING_ARGUMENT for the first one absent, so only one error is reported per call.
     * The detect_blur_selfie, detect_dark_id and detect_dark_selfie handlers repeat these checks
     * and differ only in the detector method they call.
     */
    public final void detectBlurId(MethodCall call, MethodChannel.Result result) {
        String filepath = call.argument("filepath");
        if (filepath == null) {
            result.error("MISSING_ARGUMENT", "Filepath must exist", null);
        } else {
            Integer left = call.argument("rect_left");
            if (left == null) {
                result.error("MISSING_ARGUMENT", "Rect Left must exist", null);
            } else {
                Integer right = call.argument("rect_right");
                if (right == null) {
                    result.error("MISSING_ARGUMENT", "Rect RIGHT must exist", null);
                } else {
                    Integer top = call.argument("rect_top");
                    if (top == null) {
                        result.error("MISSING_ARGUMENT", "Rect TOP must exist", null);
                    } else {
                        Integer bottom = call.argument("rect_bottom");
                        if (bottom == null) {
                            result.error("MISSING_ARGUMENT", "Rect BOTTOM must exist", null);
                        } else {
                            // decodeFile returns null when the file is missing or is not a
                            // decodable image, and that null is passed to the detector unchanged.
                            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                            // Rect takes left, top, right, bottom, which differs from the order
                            // the arguments are read in. For example, rect_left 10, rect_right
                            // 200, rect_top 20 and rect_bottom 120 give a rectangle 190 wide and
                            // 100 tall.
                            Rect rect = new Rect(left, top, right, bottom);
                            // Whatever the detector returns goes straight back to Dart as the
                            // call's result.
                            result.success(renrirex.detectBlurId(bitmap, rect));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same argument checks and decoding as detectBlurId; the detector's selfie blur check supplies
     * the answer.
     */
    public final void detectBlurSelfie(MethodCall call, MethodChannel.Result result) {
        String filepath = call.argument("filepath");
        if (filepath == null) {
            result.error("MISSING_ARGUMENT", "Filepath must exist", null);
        } else {
            Integer left = call.argument("rect_left");
            if (left == null) {
                result.error("MISSING_ARGUMENT", "Rect Left must exist", null);
            } else {
                Integer right = call.argument("rect_right");
                if (right == null) {
                    result.error("MISSING_ARGUMENT", "Rect RIGHT must exist", null);
                } else {
                    Integer top = call.argument("rect_top");
                    if (top == null) {
                        result.error("MISSING_ARGUMENT", "Rect TOP must exist", null);
                    } else {
                        Integer bottom = call.argument("rect_bottom");
                        if (bottom == null) {
                            result.error("MISSING_ARGUMENT", "Rect BOTTOM must exist", null);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                            Rect rect = new Rect(left, top, right, bottom);
                            result.success(renrirex.detectBlurSelfie(bitmap, rect));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same argument checks again; the result comes from the detector's dark check for ID images.
     */
    public final void detectDarkId(MethodCall call, MethodChannel.Result result) {
        String filepath = call.argument("filepath");
        if (filepath == null) {
            result.error("MISSING_ARGUMENT", "Filepath must exist", null);
        } else {
            Integer left = call.argument("rect_left");
            if (left == null) {
                result.error("MISSING_ARGUMENT", "Rect Left must exist", null);
            } else {
                Integer right = call.argument("rect_right");
                if (right == null) {
                    result.error("MISSING_ARGUMENT", "Rect RIGHT must exist", null);
                } else {
                    Integer top = call.argument("rect_top");
                    if (top == null) {
                        result.error("MISSING_ARGUMENT", "Rect TOP must exist", null);
                    } else {
                        Integer bottom = call.argument("rect_bottom");
                        if (bottom == null) {
                            result.error("MISSING_ARGUMENT", "Rect BOTTOM must exist", null);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                            Rect rect = new Rect(left, top, right, bottom);
                            result.success(renrirex.detectDarkId(bitmap, rect));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same argument checks again; the result comes from the detector's dark check for selfies.
     */
    public final void detectDarkSelfie(MethodCall call, MethodChannel.Result result) {
        String filepath = call.argument("filepath");
        if (filepath == null) {
            result.error("MISSING_ARGUMENT", "Filepath must exist", null);
        } else {
            Integer left = call.argument("rect_left");
            if (left == null) {
                result.error("MISSING_ARGUMENT", "Rect Left must exist", null);
            } else {
                Integer right = call.argument("rect_right");
                if (right == null) {
                    result.error("MISSING_ARGUMENT", "Rect RIGHT must exist", null);
                } else {
                    Integer top = call.argument("rect_top");
                    if (top == null) {
                        result.error("MISSING_ARGUMENT", "Rect TOP must exist", null);
                    } else {
                        Integer bottom = call.argument("rect_bottom");
                        if (bottom == null) {
                            result.error("MISSING_ARGUMENT", "Rect BOTTOM must exist", null);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                            Rect rect = new Rect(left, top, right, bottom);
                            result.success(renrirex.detectDarkSelfie(bitmap, rect));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only "filepath" is read here; no rect is needed. The face reaches Dart through the listener,
     * and the call itself is answered with null once the detection has run.
     */
    public final void detectFace(MethodCall call, MethodChannel.Result result) {
        String filepath = call.argument("filepath");
        if (filepath == null) {
            result.error("MISSING_ARGUMENT", "Filepath must exist", null);
        } else {
            // As in the rect handlers, a file that cannot be decoded yields a null bitmap, which
            // is passed on as is.
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            renrirex.detectFace(bitmap);
            result.success(null);
        }
    }

    /**
     * handleMethodCall always passes the listener given to the constructor, so this only ever
     * installs that one listener.
     */
    public final void startListen(MethodChannel.Result result, ImageQualityDetector.Listener listener) {
        renrirex.setListener(listener);
        Log.i("RenrirexChannel", "Renrirex Start Listen");
        result.success("Renrirex Start Listen");
    }

    /**
     * Only the listener is cleared; the detector stays in place for later detect calls.
     */
    public final void stopListen(MethodChannel.Result result) {
        renrirex.setListener(null);
        Log.i("RenrirexChannel", "Renrirex Stop Listen");
        result.success("Renrirex Stop Listen");
    }

    /**
     * Request code 11 must match the case in onActivityResult that reads id-byte, blur-id and
     * dark-id. The call's arguments are not read.
     */
    public final void takeKtp(MethodCall call, MethodChannel.Result result) {
        pendingCall = call;
        pendingResult = result;
        Intent intent = new Intent(activity, IDCaptureActivity.class);
        activity.startActivityForResult(intent, 11);
    }

    /**
     * Request code 12 pairs with the liveness case of onActivityResult, which may relaunch this
     * screen itself with the same code.
     */
    public final void takeLiveness(MethodCall call, MethodChannel.Result result) {
        pendingCall = call;
        pendingResult = result;
        Intent intent = new Intent(activity, LivenessMLKitActivity.class);
        activity.startActivityForResult(intent, 12);
    }

    /**
     * Flattens a FaceResult into a map for the Dart on_success method: the three rotations, the
     * four bound edges as separate bounds keys, and the eye and mouth open probabilities. A null
     * detection is still sent, as on_success with null arguments, so Dart must accept both shapes.
     */
    public final void onSuccess(FaceResult detection) {
        if(detection == null) {
            platformChannel.invokeMethod("on_success", null);
        } else {
            // LinkedHashMap keeps the keys in insertion order when the map is encoded for Dart.
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("rotX", detection.getRotX());
            args.put("rotY", detection.getRotY());
            args.put("rotZ", detection.getRotZ());
            args.put("bounds_left", detection.getBounds().left);
            args.put("bounds_right", detection.getBounds().right);
            args.put("bounds_top", detection.getBounds().top);
            args.put("bounds_bottom", detection.getBounds().bottom);
            args.put("rightEyeOpenProb", detection.getRightEyeOpenProb());
            args.put("leftEyeOpenProb", detection.getLeftEyeOpenProb());
            args.put("mouthOpenProb", detection.getMouthOpenProb());
            platformChannel.invokeMethod("on_success", args);
        }
    }

    /**
     * The exception itself is not sent, only its localized message under the error key. That value
     * is null when the exception carries no message.
     */
    public final void onFailure(Exception e) {
        if(e == null) {
            platformChannel.invokeMethod("on_failure", null);
        } else {
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("error", e.getLocalizedMessage());
            platformChannel.invokeMethod("on_failure", args);
        }
    }

    /**
     * Completes the parked Dart reply from the screen started by takeKtp or takeLiveness. Any
     * result that is not RESULT_OK, whatever its request code, answers a held reply with
     * CANCELLED. A RESULT_OK with a code other than 11 or 12 leaves pendingResult untouched.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 11: ID capture, 12: liveness check (see takeKtp / takeLiveness)
            switch (requestCode) {
                case 11: {
                    // Missing data or extras make all three values null, so all three are reported
                    // as missing. Each extra must hold the cast type or the cast throws.
                    Bundle b = data == null ? null : data.getExtras();
                    byte[] idByte = b == null ? null : (byte[]) b.get("id-byte");
                    Integer blurId = b == null ? null : (Integer) b.get("blur-id");
                    Integer darkId = b == null ? null : (Integer) b.get("dark-id");
                    // Stays null unless something is missing, and each missing extra appends its
                    // own text. For example, with id-byte and dark-id absent, errMsg ends as "ID
                    // is null, Dark ID is null".
                    String errMsg = null;
                    if (idByte == null) {
                        errMsg = (errMsg == null ? "" : errMsg) + "ID is null, ";
                    }
                    if (blurId == null) {
                        errMsg = (errMsg == null ? "" : errMsg) + "Blur ID is null, ";
                    }
                    if (darkId == null) {
                        errMsg = (errMsg == null ? "" : errMsg) + "Dark ID is null";
                    }
                    if (errMsg != null && pendingResult != null) pendingResult.error("MISSING_ARGUMENT", errMsg, null);
                    else {
                        // The keys sent to Dart are the same names as the extras the values came
                        // from.
                        Map<String, Object> args = new LinkedHashMap<>();
                        args.put("id-byte", idByte);
                        args.put("blur-id", blurId);
                        args.put("dark-id", darkId);
                        if (pendingResult != null) pendingResult.success(args);
                    }
                    // Cleared whichever branch ran, so the next result with code 11 finds nothing
                    // to answer.
                    pendingResult = null;
                    break;
                }
                case 12: {
                    Bundle b = data == null ? null : data.getExtras();
                    // The liveness screen is started again only when both is-timeout and is-retry
                    // are true Boolean extras; Boolean.TRUE.equals treats an absent or null extra
                    // as false. pendingResult stays held, so the relaunched screen's result
                    // answers the original take_liveness call.
                    if (b != null && Boolean.TRUE.equals(b.get("is-timeout")) && Boolean.TRUE.equals(b.get("is-retry"))) {
                        Intent i = new Intent(activity, LivenessMLKitActivity.class);
                        activity.startActivityForResult(i, 12);
                    } else {
                        // Unlike the ID case, no extra is required here: absent extras reach Dart
                        // as null values under the same keys.
                        byte[] firstStepImage = b == null ? null : (byte[]) b.get("first-step-image");
                        Boolean isTimeout = b == null ? null : (Boolean) b.get("is-timeout");
                        Boolean isSuccess = b == null ? null : (Boolean) b.get("is-success");
                        String faceImagePath = b == null ? null : (String) b.get("face-image-path");
                        Boolean isReport = b == null ? null : (Boolean) b.get("is-report");
                        Integer countSuccess = b == null ? null : (Integer) b.get("count-success");
                        Map<String, Object> args = new LinkedHashMap<>();
                        args.put("first-step-image", firstStepImage);
                        args.put("face-image-path", faceImagePath);
                        args.put("is-timeout", isTimeout);
                        args.put("is-success", isSuccess);
                        args.put("is-report", isReport);
                        args.put("count-success", countSuccess);
                        if (pendingResult != null) pendingResult.success(args);
                        pendingResult = null;
                    }
                    break;
                }
            }
        } else if (pendingResult != null) {
            // A cancelled or failed screen answers the held reply with CANCELLED; when no reply is
            // held, nothing happens.
            pendingResult.error("CANCELLED", "Action was cancelled", null);
            pendingResult = null;
        }
    }
}
