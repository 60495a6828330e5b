// Stand-in for Flutter's DartExecutor, which is also the binary messenger of the method channels.
// It plays the Dart side's part too: invokeMethod sends a method call on a named channel and
// hands back the reply as Dart receives it, through the standard codec.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public DartExecutor getBinaryMessenger() {
        return this;
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side's call: the reply is filled in when the platform side answers. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.INSTANCE.transfer(arguments)), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** What Dart receives for one call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answer(StandardMessageCodec.INSTANCE.transfer(result), null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Error details are dropped here, unlike Flutter, which encodes them and sends them to
            // Dart.
            answer(errorMessage, errorCode);
        }

        @Override
        public void notImplemented() {
            answer(null, "notImplemented");
        }

        private void answer(Object value, String errorCode) {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.answered = true;
            this.value = value;
            this.errorCode = errorCode;
        }
    }
}
