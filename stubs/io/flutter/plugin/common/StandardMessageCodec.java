// Stand-in for the Flutter engine's Android embedding: runs no Dart; values cross channels as
// objects, so this codec only names the standard one.
package io.flutter.plugin.common;

/**
 * Flutter's class has encodeMessage and decodeMessage, but this one has none.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
