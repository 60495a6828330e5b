// Stand-in for Flutter's PlatformViewRegistry. createView plays the Dart side's part: a widget of
// a registered view type asks its factory for the view, with creation arguments sent through the
// factory's codec.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformView createView(Context context, String viewTypeId, int viewId, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No view factory registered for " + viewTypeId);
        }
        return factory.create(context, viewId, factory.getCreateArgsCodec().transfer(creationParams));
    }
}
