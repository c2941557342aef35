// Stand-in for the Flutter engine's Android embedding: runs no Dart, routes channels in-process.
package io.flutter.plugin.common;

/** Routes channel traffic between this process's native code and the Dart side, by channel name. */
public interface BinaryMessenger {
    /** Keeps the handler under the channel's name; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Flutter's messenger has no such methods; it carries encoded bytes via send and
     * setMessageHandler.
     */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A method call from native code to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
