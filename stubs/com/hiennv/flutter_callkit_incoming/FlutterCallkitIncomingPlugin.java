// Stand-in for the flutter_callkit_incoming plugin: only what the app calls. Attached to the engine
// by the stand-in FlutterActivity; sendEvent hands each event to Dart on the plugin's event channel.
package com.hiennv.flutter_callkit_incoming;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class FlutterCallkitIncomingPlugin {
  public static final Companion Companion = new Companion();
  private static volatile FlutterCallkitIncomingPlugin instance;
  private CallkitNotificationManager callkitNotificationManager;
  private MethodChannel eventChannel;

  public void onAttachedToEngine(Context context, BinaryMessenger messenger) {
    callkitNotificationManager = new CallkitNotificationManager(context);
    eventChannel = new MethodChannel(messenger, "flutter_callkit_incoming_events");
    instance = this;
  }

  public CallkitNotificationManager getCallkitNotificationManager() {
    return callkitNotificationManager;
  }

  public static final class Companion {
    private Companion() {}

    public FlutterCallkitIncomingPlugin getInstance() {
      return instance;
    }

    public boolean hasInstance() {
      return instance != null;
    }

    public void sendEvent(String event, Map<String, Object> body) {
      FlutterCallkitIncomingPlugin plugin = instance;
      if (plugin != null) {
        // Sent as a method call; the plugin itself streams events on an EventChannel.
        plugin.eventChannel.invokeMethod(event, body);
      }
    }
  }
}
