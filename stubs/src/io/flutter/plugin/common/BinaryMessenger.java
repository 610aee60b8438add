// Stand-in for the Flutter engine's BinaryMessenger (the engine is the host and is not served here):
// it keeps each channel's handler and the calls the app invokes towards Dart, so a start can play Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Flutter's sends ByteBuffers, not MethodCalls.
     */
    void send(String channel, MethodCall call);
}
