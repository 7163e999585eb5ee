/*
 * Stand-in for the Flutter embedding (io.flutter:flutter_embedding_*), which cannot be had here.
 * As in the real FlutterActivity, onCreate creates the engine and calls configureFlutterEngine
 * before it returns, so a subclass's channels exist once super.onCreate is done. There is no
 * Flutter view: the screen is empty, and the Dart side is played through
 * getFlutterEngine().getDartExecutor().
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a new engine; the real activity can use a cached one and registers generated
        // plugins by default.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called once from onCreate with the new engine; subclasses register their channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate (null before it). Public here so a caller can reach the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
