/*
 * Lets Dart open a web page in a native screen. setupChannel registers a handler on the
 * com.neu.apps/webView channel that routes only the webView method to openWebView. openWebView
 * passes the required url and an optional name to WebViewActivity as intent extras and replies
 * null once the activity is started.
 */
package app.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.neu.apps.feature.webview.WebViewActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

final public class WebViewChannel {
    final public FlutterEngine flutterEngine;

    public WebViewChannel(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    /**
     * The handler lambda captures this activity and uses it for every later call. A null activity
     * is not rejected here, but it makes each webView call fail.
     */
    final public void setupChannel(Activity instance) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), "com.neu.apps/webView");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(this, instance, call, result));
    }

    public static final void handleMethodCall(WebViewChannel channel, Activity instance, MethodCall call, MethodChannel.Result result) {
        if ("webView".equals(call.method)) {
            channel.openWebView(call, result, instance);
        } else
            result.error("FAILED", "Method " + call.method + " not implemented in CHANNEL com.neu.apps/webView", null);
    }

    public final void openWebView(MethodCall call, MethodChannel.Result result, Activity instance) {
        if (instance != null) {
            String url = call.argument("url");
            if (url != null) {
                Intent intent = new Intent(instance, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);

                // name is optional, and the extra is left out when Dart omits it.
                String name = call.argument("name");
                if (name != null) {
                    bundle.putString("name", name);
                }

                intent.putExtras(bundle);
                instance.startActivity(intent);

                result.success(null);
            } else {
                result.error("FAILED", "URL_KEY must be exist", null);
            }
        } else {
            result.error("FAILED", "Context must be exist", null);
        }
    }
}
