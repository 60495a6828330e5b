/*
 * Builds native camera views for Flutter, decoding their creation arguments and giving each view
 * its own method channel, named with the view id, on the engine's Dart messenger.
 */
package com.example.butterfly;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public final class CameraViewFactory extends PlatformViewFactory {
    private final FlutterEngine flutterEngine;

    public CameraViewFactory(FlutterEngine flutterEngine) {
        // StandardMessageCodec decodes the creation arguments that arrive in create as args.
        super(StandardMessageCodec.INSTANCE);
        this.flutterEngine = flutterEngine;
    }

    @Override // PlatformViewFactory
    public PlatformView create(Context context, int viewId, Object args) {
        // An unchecked cast; a null argument passes through as null, and a non-map argument throws
        // ClassCastException.
        Map<String, Object> map = (Map) args;
        Log.d("viewId", String.valueOf(viewId));
        // Adding viewId to the channel name keeps calls for each view apart, so two views never
        // share a handler.
        MethodChannel channel = new MethodChannel(this.flutterEngine.getDartExecutor().getBinaryMessenger(), "com.dropmobility.development/EndTripNativeCameraAndroid/" + viewId);
        return new CameraPlatformView(context, viewId, map, channel);
    }
}
