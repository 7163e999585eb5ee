/*
 * Stand-in for the Flutter embedding (io.flutter:flutter_embedding_*), which cannot be had here.
 * The Flutter tool generates this class from the Dart app's plugins; with no Dart app there are no
 * plugins to register.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    /**
     * Registers nothing, whereas the Flutter-generated class adds each plugin to
     * flutterEngine.getPlugins().
     */
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
