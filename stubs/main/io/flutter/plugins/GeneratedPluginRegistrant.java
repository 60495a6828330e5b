// Stand-in for the registrant that Flutter's tools generate from the app's plugin list; no plugin
// of this app is known, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
