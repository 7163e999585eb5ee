/*
 * Stand-in for the Flutter embedding (io.flutter:flutter_embedding_*), which cannot be had here.
 * A named channel of method calls between the app and Dart.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Handles the calls Dart makes on this channel; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // Stores the handler itself; the real channel wraps it to decode calls and encode replies.
        messenger.setMessageHandler(name, handler);
    }

    /** Calls a Dart method on this channel without waiting for a reply. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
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
