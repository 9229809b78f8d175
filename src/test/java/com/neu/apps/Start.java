package com.neu.apps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.neu.apps.feature.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): launches MainActivity under Robolectric with the real
 * Application and manifest, prints its channels and, given -Dchannel, -Dmethod and -Dargs (JSON),
 * plays Dart: sends that call (or each of a comma-separated list of methods, with the same
 * arguments), then prints the replies and each method the app invoked on Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        System.out.println("channels: " + dart.channels());
        String channel = System.getProperty("channel");
        if (channel == null) return;
        Object arguments = fromJson(new JSONTokener(System.getProperty("args", "null")).nextValue());
        for (String method : System.getProperty("method").split(",")) {
            DartExecutor.Replies replies = dart.call(channel, method, arguments);
            shadowOf(Looper.getMainLooper()).idle();
            // An answer from another thread comes through the main looper: wait a while for it.
            for (int i = 0; i < 50 && replies.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(method + " reply: " + (replies.isEmpty() ? "(pending)" : replies));
        }
        for (DartExecutor.Message call : dart.invoked) {
            System.out.println("invoked on Dart: " + call);
        }
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
