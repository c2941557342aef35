// Stand-in for the google_mobile_ads Flutter plugin. It serves no real ads.
package io.flutter.plugins.googlemobileads;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Only the factory removal the project calls.
 */
public final class GoogleMobileAdsPlugin {

    /**
     * Removes a native ad factory and returns it. The project never registers one through the
     * plugin, so there is nothing to remove and this returns null.
     */
    public static Object unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        // The plugin declares the return type as NativeAdFactory, not Object.
        return null;
    }
}
