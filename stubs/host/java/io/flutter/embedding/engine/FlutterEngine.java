/*
 * Stand-in for the Flutter embedding (io.flutter:flutter_embedding_*), which cannot be had here.
 * The engine only holds its DartExecutor, the messenger of the app's channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Context ignored; the real constructor starts the native engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
