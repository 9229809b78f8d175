// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is a host that no
// registry serves): an Activity that creates its FlutterEngine on create and hands it to
// configureFlutterEngine, as the real one does. No Dart code runs; DartExecutor plays Dart's part.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
