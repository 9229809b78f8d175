// Stand-in for the registrant that Flutter's tooling generates from the Dart side's plugins; this
// build has no Flutter plugins, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
