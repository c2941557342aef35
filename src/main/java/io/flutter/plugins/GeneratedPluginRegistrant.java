/*
 * Adds one new WeePermissionPlugin instance to the given engine's plugins; it is the only plugin
 * this method adds.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plugins with the engine. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.talriren.flutter.permission.wee_permission.WeePermissionPlugin());
    }
}
