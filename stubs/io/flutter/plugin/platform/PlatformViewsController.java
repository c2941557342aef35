// Stand-in for the Flutter engine's Android embedding: runs no Dart, routes channels in-process.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private Context context;
    private ViewGroup container;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Created views are placed in container, the activity's content view. */
    public void attach(Context context, ViewGroup container) {
        // Flutter's attach takes a TextureRegistry and a DartExecutor rather than a container,
        // while here views go straight into the given ViewGroup.
        this.context = context;
        this.container = container;
    }

    /**
     * The Dart side asks for a view of a registered type: the factory's create runs with the
     * creation params, and its view is placed in the container.
     */
    public PlatformView createView(String viewType, int id, Object creationParams) {
        PlatformViewFactory factory = registry.factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        PlatformView view = factory.create(context, id, creationParams);
        container.addView(view.getView());
        return view;
    }
}
