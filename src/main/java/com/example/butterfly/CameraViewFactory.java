package com.example.butterfly;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.a_2;

import java.util.Map;

public final class CameraViewFactory extends io.flutter.plugin.platform.f_2 {
    private final a_2 flutterEngine;

    public CameraViewFactory(a_2 flutterEngine) {
        super(d.a.c.a.m.a);
        this.flutterEngine = flutterEngine;
    }

    @Override // io.flutter.plugin.platform.f_2
    public io.flutter.plugin.platform.e_2 a(Context context, int viewId, Object args) {
        Map<String, Object> map = (Map) args;
        Log.d("viewId", String.valueOf(viewId));
        d.a.c.a.j_2 channel = new d.a.c.a.j_2(this.flutterEngine.d().a(), "com.dropmobility.development/EndTripNativeCameraAndroid/" + viewId);
        return new CameraPlatformView(context, viewId, map, channel);
    }
}
