/*
 * Stand-in for the Flutter embedding (io.flutter:flutter_embedding_*), which cannot be had here.
 * The real DartExecutor runs the Dart code and is the engine's messenger. Here no Dart runs: the
 * executor keeps the handlers the app registers on each channel and lets a caller play the Dart
 * side (call a method, listen to or cancel an event stream); what the app sends to Dart is kept in
 * order in getSentCalls().
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final List<String> sentCalls = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        sentCalls.add(channel + " " + call);
    }

    /** The handler registered on a channel, or null. */
    public synchronized Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }

    /** The method calls the app has sent to Dart, as "channel method arguments", oldest first. */
    public synchronized List<String> getSentCalls() {
        return new ArrayList<>(sentCalls);
    }

    /**
     * Calls a method of the app's handler on a channel, as Dart would. With no method-call
     * handler on the channel the result gets notImplemented, as in the real embedding.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = getMessageHandler(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Starts listening to an event channel, as Dart would; false when it has no stream handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = getMessageHandler(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, events);
            return true;
        }
        return false;
    }

    /** Cancels listening to an event channel, as Dart would; false when it has no stream handler. */
    public boolean cancel(String channel, Object arguments) {
        Object handler = getMessageHandler(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
            return true;
        }
        return false;
    }
}
