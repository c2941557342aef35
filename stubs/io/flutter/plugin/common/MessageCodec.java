// Stand-in for the Flutter engine's Android embedding: runs no Dart; values cross channels as
// objects, so a codec encodes nothing.
package io.flutter.plugin.common;

/**
 * Flutter's MessageCodec declares encodeMessage and decodeMessage, but this one is empty.
 */
public interface MessageCodec<T> {
}
