// Stand-in for the Flutter engine's Android embedding: runs no Dart, routes channels in-process.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

/**
 * Flutter's version also keeps the codec and returns it from getCreateArgsCodec.
 */
public abstract class PlatformViewFactory {
    /** Creation params reach create as objects, so the codec is not used. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    /** args are the creation params that the Dart side gave for the view. */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
