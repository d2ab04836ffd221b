// Stand-in for Flutter's BinaryMessenger, with no engine and no codec: values pass as Java objects.
// It also carries the Dart side's part: callFromDart sends a method call to the handler registered
// on a channel, and takeSentToDart reads, in order, what the platform sent to Dart.
package io.flutter.plugin.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private final ConcurrentLinkedQueue<Map.Entry<String, MethodCall>> sentToDart = new ConcurrentLinkedQueue<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    // A null handler throws NullPointerException here, since ConcurrentHashMap rejects null
    // values; Flutter instead unregisters the channel's handler.
    handlers.put(channel, handler);
  }

  void sendToDart(String channel, MethodCall call) {
    // Only queued until takeSentToDart; no Dart handler is ever run.
    sentToDart.add(new AbstractMap.SimpleImmutableEntry<>(channel, call));
  }

  /** Dart side: the handler's answer, now or later and from any thread, goes to reply. */
  public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    // Runs the handler synchronously on the caller's thread; Flutter delivers it on the platform
    // thread.
    handler.onMethodCall(new MethodCall(method, arguments), reply);
  }

  /** Dart side: the channel and call of each message the platform sent since the last read. */
  public List<Map.Entry<String, MethodCall>> takeSentToDart() {
    List<Map.Entry<String, MethodCall>> messages = new ArrayList<>();
    for (Map.Entry<String, MethodCall> message; (message = sentToDart.poll()) != null; ) {
      messages.add(message);
    }
    return messages;
  }
}
