// Stand-in for the Flutter engine's Android embedding: runs no Dart, routes channels in-process.
package io.flutter.plugin.platform;

import android.view.View;

/**
 * Flutter's PlatformView also has default attach and input-connection callbacks, which this lacks.
 */
public interface PlatformView {
    View getView();

    void dispose();
}
