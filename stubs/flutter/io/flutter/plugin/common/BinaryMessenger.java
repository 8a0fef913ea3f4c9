// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not on Maven Central). It keeps
// the handlers that channels register by name, and lets a caller playing the Dart side send a
// method call to a named channel and listen on a named event channel. Use it on the main thread.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methods = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();

  /** Plays the Dart side: a channel without a handler answers not implemented, as in Flutter. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methods.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  /** Plays the Dart side: starts listening on an event channel; false when nothing serves it. */
  public boolean listen(String channel, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streams.get(channel);
    if (handler != null) handler.onListen(null, sink);
    return handler != null;
  }

  public void cancel(String channel) {
    EventChannel.StreamHandler handler = streams.get(channel);
    if (handler != null) handler.onCancel(null);
  }
}
