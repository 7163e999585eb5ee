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
    private final Map<String, ActiveSink> activeSinks = new HashMap<>();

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
        // An exception thrown by onMethodCall reaches the caller here; the real embedding catches
        // it and answers Dart with an error result.
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Starts listening to an event channel, as Dart would; false when it has no stream handler. As
     * in the real embedding, a stream already active is cancelled first, and events sent to a sink
     * after its stream ended are dropped.
     */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = getMessageHandler(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ActiveSink sink = new ActiveSink(channel, events);
        ActiveSink old;
        synchronized (this) {
            old = activeSinks.put(channel, sink);
        }
        // An exception from onCancel or onListen reaches the caller, and the new sink stays
        // active; the real embedding logs it, clears the sink after a failed onListen and answers
        // Dart with an error.
        if (old != null) {
            ((EventChannel.StreamHandler) handler).onCancel(null);
        }
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return true;
    }

    /**
     * Cancels listening to an event channel, as Dart would; false when it has no stream handler or
     * no active stream (the real embedding then answers "No active stream to cancel" and does not
     * call the handler).
     */
    public boolean cancel(String channel, Object arguments) {
        Object handler = getMessageHandler(channel);
        ActiveSink old;
        synchronized (this) {
            old = handler instanceof EventChannel.StreamHandler ? activeSinks.remove(channel) : null;
        }
        if (old == null) {
            return false;
        }
        ((EventChannel.StreamHandler) handler).onCancel(arguments);
        return true;
    }

    /** The sink handed to the app for one listen: passes events on while it is the channel's active one. */
    private final class ActiveSink implements EventChannel.EventSink {
        private final String channel;
        private final EventChannel.EventSink events;

        ActiveSink(String channel, EventChannel.EventSink events) {
            this.channel = channel;
            this.events = events;
        }

        private boolean active() {
            synchronized (DartExecutor.this) {
                return activeSinks.get(channel) == this;
            }
        }

        @Override
        public void success(Object event) {
            if (active()) events.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active()) events.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (active()) {
                synchronized (DartExecutor.this) {
                    activeSinks.remove(channel);
                }
                events.endOfStream();
            }
        }
    }
}
