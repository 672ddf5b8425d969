// Stand-in for the Flutter engine: carries method calls between the Dart side and the handler set
// for a channel. send is how the Dart side (the start, the tests) hands a call over.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
