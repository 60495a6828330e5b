// Stand-in for Flutter's MethodChannel: a named channel whose handler answers the Dart side's calls.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Unlike Flutter's, this channel needs a DartExecutor and cannot call Dart.
 */
public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
