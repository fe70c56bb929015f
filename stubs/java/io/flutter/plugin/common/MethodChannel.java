// Stand-in for Flutter's method channel (no Dart side runs here): a call made with invokeMethod on one channel is
// handed, on the main thread, to the handler that a channel of the same name set on the same messenger, which is
// how the Dart side is played in tests and in the README's example.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MethodChannel {
    private static final Map<BinaryMessenger, Map<String, MethodCallHandler>> handlers = new WeakHashMap<>();
    private final BinaryMessenger messenger;
    private final String name;

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        synchronized (handlers) {
            handlers.computeIfAbsent(messenger, m -> new HashMap<>()).put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler;
        synchronized (handlers) {
            handler = handlers.getOrDefault(messenger, new HashMap<>()).get(name);
        }
        // Arguments and results pass as the same objects with no codec; Flutter encodes them and
        // throws on unsupported types.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler == null) callback.notImplemented();
            else handler.onMethodCall(new MethodCall(method, arguments), callback);
        });
    }
}
