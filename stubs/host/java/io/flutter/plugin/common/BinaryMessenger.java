/*
 * Stand-in for the Flutter embedding (io.flutter:flutter_embedding_*), which cannot be had here:
 * it is served only from download.flutter.io and needs the Flutter engine. Only what
 * com.belrazo.eztalk.MainActivity and BatteryStatusReceiver use is here.
 *
 * The real messenger carries encoded byte messages between the app and Dart. With no Dart side,
 * this one keeps each channel's handler object as registered and records what the app sends.
 */
package io.flutter.plugin.common;

/**
 * The real methods take a ByteBuffer and a BinaryMessageHandler, not these objects.
 */
public interface BinaryMessenger {
    /**
     * Keeps the handler of a channel (a MethodChannel.MethodCallHandler or an
     * EventChannel.StreamHandler); null removes it.
     */
    void setMessageHandler(String channel, Object handler);

    /** A method call the app sends to the Dart side on a channel. */
    void send(String channel, MethodCall call);
}
