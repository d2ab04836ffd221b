/*
 * Hosts the Flutter UI and answers four method channels: ringtone, screen and battery controls, a
 * call foreground service, single runtime permissions, and an offline Bluetooth peer link. The
 * Bluetooth side runs an RFCOMM server, a GATT server with advertising, a BLE scan and classic
 * discovery, all started by startBluetoothServices once the adapter and permissions allow, and
 * torn down in onDestroy. Peers exchange single newline-terminated JSON lines; every inbound line
 * is answered with a hello-ack carrying the responder's peer id, which fills peerAddresses and is
 * reported to Dart as onBluetoothPeer. Background threads always hop to the UI thread before
 * touching the channel.
 */
package gr.brirevel.app;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.concurrent.ThreadsKt;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import call.ringtone.RingtonePlayer;

public final class MainActivity extends FlutterActivity {
  /**
   * Serves as both the RFCOMM service record UUID and the GATT service UUID that is advertised,
   * scanned for and written to, so peers must share it.
   */
  private static final UUID rfcommUuid = UUID.fromString("8c2d4e50-9a1b-4c3d-8e7f-001122334455");

  /**
   * Incoming GATT writes are accepted only for this characteristic, and GattConnectCallback writes
   * to it on the sending side.
   */
  private static final UUID characteristicUuid = UUID.fromString("8c2d4e51-9a1b-4c3d-8e7f-001122334455");

  /**
   * Channel names must match the names the Dart side opens; with a mismatch, Dart calls find no
   * handler here.
   */
  private final String audioChannelName = "gr.brirevel/audio";

  private final String permissionsChannelName = "gr.brirevel/permissions";

  private final String callChannelName = "gr.brirevel/callfg";

  private final String bluetoothChannelName = "gr.brirevel/bluetooth";

  /**
   * Kept so native events can be pushed to Dart; it is null until configureFlutterEngine runs, and
   * every send checks for that.
   */
  private MethodChannel bluetoothChannel;

  /**
   * Result of the one in-flight single-permission request (code 101); it is cleared before being
   * answered, so it is answered at most once.
   */
  private MethodChannel.Result pendingPermissionResult;

  /**
   * A non-null value in these three fields means that part is already running: the start methods
   * test them to avoid double starts, and onDestroy stops them and sets them back to null.
   */
  private BluetoothGattServer gattServer;

  private AdvertiseCallback advertiseCallback;

  private ScanCallback scanCallback;

  /**
   * BLE devices by address, filled by scan results and incoming GATT writes; they are the fallback
   * targets when no RFCOMM peer answers a send.
   */
  private final ConcurrentHashMap<String, BluetoothDevice> gattDevices = new ConcurrentHashMap<>();

  /**
   * Published by the server thread so onDestroy can close it, which unblocks accept().
   */
  private BluetoothServerSocket rfcommServerSocket;

  /**
   * Volatile because the UI thread and the server thread both write it; true also stops a second
   * server thread from starting.
   */
  private volatile boolean rfcommListening;

  /**
   * Ensures registerReceiver succeeds only once, and lets onDestroy unregister only a registered
   * receiver.
   */
  private boolean receiverRegistered;

  /**
   * Empty until startAuto supplies a peer id; probePeer does nothing while it is empty.
   */
  private String localPeerId = "";

  private String localPeerName = "Spik User";

  /**
   * Maps a remote peer id to the address it answered from, so sendPacketToPeer can try that
   * address. Concurrent because the probe, send and client-handler threads all write it.
   */
  private final ConcurrentHashMap<String, String> peerAddresses = new ConcurrentHashMap<>();

  /**
   * Address to display name for devices seen by discovery, bonding or an incoming connection; its
   * size is reported as discoveredCount, and its keys are fallback send targets.
   */
  private final ConcurrentHashMap<String, String> discoveredNames = new ConcurrentHashMap<>();

  /**
   * Handles classic discovery results. It records each device's name, using the address when the
   * name is null or reading it throws, then probes the device over RFCOMM.
   */
  private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, BluetoothDevice.ACTION_FOUND)) {
        BluetoothDevice device = null;
        // Android 13 added the typed getParcelableExtra; older releases need the untyped form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }
        if (device == null) return;
        String address = device.getAddress();
        if (address == null) return;
        String name = null;
        // getName can throw a SecurityException without BLUETOOTH_CONNECT, so the address is used
        // as the name in that case.
        try {
          name = device.getName();
          if (name == null) {
            name = address;
          }
        } catch (Throwable ignored) {
          name = address;
        }
        MainActivity.this.discoveredNames.put(address, name);
        MainActivity.this.probePeer(device);
      }
    }
  };

  /**
   * These static accessors let GattConnectCallback reach the private UUIDs.
   */
  public static final UUID getCharacteristicUuid() {
    return characteristicUuid;
  }

  public static final UUID getRfcommUuid() {
    return rfcommUuid;
  }

  /**
   * Registers one handler per channel; only the Bluetooth channel is also stored, because native
   * code later calls into Dart on it.
   */
  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
    super.configureFlutterEngine(flutterEngine);
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), audioChannelName)
        .setMethodCallHandler((call, result) -> MainActivity.handleAudioCall(MainActivity.this, call, result));
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), callChannelName)
        .setMethodCallHandler((call, result) -> MainActivity.handleCallServiceCall(MainActivity.this, call, result));
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), permissionsChannelName)
        .setMethodCallHandler((call, result) -> MainActivity.handlePermissionCall(MainActivity.this, call, result));
    bluetoothChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), bluetoothChannelName);
    bluetoothChannel.setMethodCallHandler((call, result) -> MainActivity.handleBluetoothCall(MainActivity.this, call, result));
  }

  /**
   * Shows the activity over the lock screen and turns screenshot protection on by default; Dart
   * can turn it off later through setScreenshotProtection.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showOverLockScreen();
    setScreenshotProtection(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    showOverLockScreen();
  }

  /**
   * Leaving the foreground drops keep-screen-on and stops the ringtone, unless RingtonePlayer
   * reports an incoming ring, which keeps ringing.
   */
  @Override
  protected void onStop() {
    setKeepScreenOn(false);
    if (!RingtonePlayer.INSTANCE.getIncoming()) {
      RingtonePlayer.INSTANCE.stopRingtone();
    }
    super.onStop();
  }

  /**
   * Unregisters the receiver, then stops the RFCOMM loop by clearing the flag and closing the
   * socket so accept() throws, then stops advertising, scanning and the GATT server. Errors are
   * swallowed so one failure does not skip the rest.
   */
  @Override
  protected void onDestroy() {
    if (receiverRegistered) {
      try {
        unregisterReceiver(discoveryReceiver);
      } catch (Throwable ignored) {}
      receiverRegistered = false;
    }
    rfcommListening = false;
    try {
      if (rfcommServerSocket != null) {
        rfcommServerSocket.close();
      }
    } catch (Throwable ignored) {}
    rfcommServerSocket = null;
    try {
      BluetoothAdapter adapter = getBluetoothAdapter();
      if (advertiseCallback != null && adapter != null) {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
      }
      if (scanCallback != null && adapter != null) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
      }
      if (gattServer != null) gattServer.close();
    } catch (Throwable ignored) {}
    advertiseCallback = null;
    scanCallback = null;
    gattServer = null;
    // The ringtone is stopped only when the activity is really finishing; a destroy caused by a
    // configuration change keeps it playing.
    if (isFinishing() && !isChangingConfigurations()) {
      RingtonePlayer.INSTANCE.stopRingtone();
    }
    super.onDestroy();
  }

  /**
   * Code 101 answers the pending single-permission result with the first grant result; an empty
   * grantResults array, as from a cancelled request, gives false.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults
  ) {
    Intrinsics.checkNotNullParameter(permissions, "permissions");
    Intrinsics.checkNotNullParameter(grantResults, "grantResults");
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 101) {
      MethodChannel.Result result = pendingPermissionResult;
      pendingPermissionResult = null;
      if (result != null) {
        result.success(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
      }
      return;
    }
    // Code 102 is the Bluetooth permission set. Once it is granted, the services that startAuto or
    // scanNow could not start are started here.
    if (requestCode == 102 && hasBluetoothPermissions()) {
      startBluetoothServices();
      discoverBondedDevices();
    }
  }

  /**
   * Unknown or null method names fall through to notImplemented.
   */
  private static final void handleAudioCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    String method = call.method;
    if (method != null) {
      switch (method) {
        case "startRingtone": {
          // Defaults are sound classic, incoming true and wake true. With wake on and no window
          // focus, the activity is brought forward before the ringtone starts.
          String sound = call.argument("sound");
          if (sound == null) sound = "classic";
          Boolean incomingValue = call.argument("incoming");
          boolean incoming = incomingValue != null ? incomingValue.booleanValue() : true;
          Boolean wakeValue = call.argument("wake");
          if (wakeValue != null ? wakeValue.booleanValue() : true) {
            if (!activity.hasWindowFocus()) {
              activity.bringToFront();
            }
          }
          Context appContext = activity.getApplicationContext();
          Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
          RingtonePlayer.INSTANCE.startRingtone(appContext, sound, incoming);
          result.success(null);
          return;
        }
        case "bringToFront": {
          activity.bringToFront();
          result.success(null);
          return;
        }
        case "stopRingtone": {
          RingtonePlayer.INSTANCE.stopRingtone();
          result.success(null);
          return;
        }
        // Behaves exactly like bringToFront.
        case "wakeForCall": {
          activity.bringToFront();
          result.success(null);
          return;
        }
        case "setScreenshotProtection": {
          Boolean enabled = call.argument("enabled");
          // A missing argument turns protection on, whereas setKeepScreenOn below defaults to off.
          activity.setScreenshotProtection(enabled != null ? enabled.booleanValue() : true);
          result.success(null);
          return;
        }
        case "setKeepScreenOn": {
          Boolean enabled = call.argument("enabled");
          activity.setKeepScreenOn(enabled != null ? enabled.booleanValue() : false);
          result.success(null);
          return;
        }
        // Before Android 14, full-screen intents need no grant, so true is returned without
        // opening settings. On 14 and later, true only means the settings screen opened.
        case "requestFullScreenIntentPermission": {
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
              activity.startActivity(new Intent(
                  "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                  android.net.Uri.parse("package:" + activity.getPackageName())
              ));
              result.success(true);
            } catch (Throwable ignored) {
              result.success(false);
            }
          } else result.success(true);
          return;
        }
        case "canUseFullScreenIntent": {
          // Below Android 14 this is always true; on 14 and later, a missing NotificationManager
          // is also treated as allowed.
          boolean ok = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
          if (!ok) {
            Object service = activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager manager = service instanceof NotificationManager ? (NotificationManager) service : null;
            ok = manager == null || manager.canUseFullScreenIntent();
          }
          result.success(ok);
          return;
        }
        // Tries the per-app exemption dialog first and falls back to the general optimization
        // list; the result is false only when neither screen could be started.
        case "requestIgnoreBatteryOptimizations": {
          try {
            activity.startActivity(new Intent(
                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                android.net.Uri.parse("package:" + activity.getPackageName())
            ));
            result.success(true);
          } catch (Throwable ignored) {
            try {
              activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
              result.success(true);
            } catch (Throwable ignoredAgain) {
              result.success(false);
            }
          }
          return;
        }
        case "isIgnoringBatteryOptimizations": {
          Object service = activity.getSystemService(Context.POWER_SERVICE);
          PowerManager pm = service instanceof PowerManager ? (PowerManager) service : null;
          result.success(pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName()));
          return;
        }
        // Opens the optimization list, or the app's details page if that fails; false only when
        // both fail.
        case "openBatterySettings": {
          try {
            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            result.success(true);
          } catch (Throwable ignored) {
            try {
              activity.startActivity(new Intent(
                  "android.settings.APPLICATION_DETAILS_SETTINGS",
                  android.net.Uri.parse("package:" + activity.getPackageName())
              ));
              result.success(true);
            } catch (Throwable ignoredAgain) {
              result.success(false);
            }
          }
          return;
        }
        default:
          break;
      }
    }
    result.notImplemented();
  }

  /**
   * start launches CallForegroundService; stop first clears its active flag and then stops it.
   */
  private static final void handleCallServiceCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    if (Intrinsics.areEqual(call.method, "start")) {
      CallForegroundService.Companion.start(activity);
      result.success(null);
      return;
    }
    if (Intrinsics.areEqual(call.method, "stop")) {
      CallForegroundService.Companion.setActive(false);
      CallForegroundService.Companion.stop(activity);
      result.success(null);
      return;
    }
    result.notImplemented();
  }

  /**
   * Only microphone and camera map to Android permissions; any other or missing name gets an
   * unsupported_permission error instead of a boolean.
   */
  private static final void handlePermissionCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    if (Intrinsics.areEqual(call.method, "ensurePermission")) {
      String type = call.argument("permission");
      String permission = null;
      if (type != null) {
        switch (type) {
          case "microphone":
            permission = "android.permission.RECORD_AUDIO";
            break;
          case "camera":
            permission = "android.permission.CAMERA";
            break;
          default:
            break;
        }
      }
      if (permission == null) {
        result.error("unsupported_permission", "Unsupported permission: " + call.argument("permission"), null);
        return;
      }
      activity.requestPermission(permission, result);
      return;
    }
    result.notImplemented();
  }

  /**
   * startAuto and scanNow both start the services and classic discovery and answer with the status
   * map; parts already running are left as they are.
   */
  private static final void handleBluetoothCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    String method = call.method;
    if (method != null) {
      switch (method) {
        case "startAuto": {
          String peerId = call.argument("peerId");
          // A missing peerId or peerName keeps the previous value, so later calls may omit them.
          activity.localPeerId = peerId == null ? activity.localPeerId : peerId;
          String peerName = call.argument("peerName");
          activity.localPeerName = peerName == null ? activity.localPeerName : peerName;
          Boolean requestPermissions = call.argument("requestPermissions");
          // Permissions are requested only when asked for. The request is asynchronous, so the
          // starts below may do nothing yet, and onRequestPermissionsResult starts the services
          // after a grant.
          if ((requestPermissions != null ? requestPermissions.booleanValue() : false) &&
              !activity.hasBluetoothPermissions()) {
            activity.requestBluetoothPermissions();
          }
          activity.startBluetoothServices();
          activity.discoverBondedDevices();
          // The status is read at once and can still show permissions missing while the dialog is
          // open.
          result.success(activity.getBluetoothStatus());
          return;
        }
        case "getStatus": {
          result.success(activity.getBluetoothStatus());
          return;
        }
        case "scanNow": {
          // Unlike startAuto, scanNow always asks for missing permissions.
          if (!activity.hasBluetoothPermissions()) {
            activity.requestBluetoothPermissions();
          }
          activity.startBluetoothServices();
          activity.discoverBondedDevices();
          result.success(activity.getBluetoothStatus());
          return;
        }
        case "sendPacket": {
          String targetPeerId = call.argument("targetPeerId");
          String targetAddress = call.argument("address");
          String packet = call.argument("packetJson");
          // Null arguments become empty strings; the result is answered later from the send
          // thread.
          activity.sendPacketToPeer(
              targetPeerId != null ? targetPeerId : "",
              targetAddress != null ? targetAddress : "",
              packet != null ? packet : "",
              result
          );
          return;
        }
        case "openBluetoothSettings": {
          try {
            activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
            result.success(true);
          } catch (Throwable ignored) {
            result.success(false);
          }
          return;
        }
        default:
          break;
      }
    }
    result.notImplemented();
  }

  /**
   * Turns the screen on over the lock screen, asks to dismiss the keyguard and takes
   * RingtonePlayer's wake lock. If the activity lacks focus, it relaunches it with
   * REORDER_TO_FRONT and SINGLE_TOP, so an existing instance is moved forward.
   */
  private final void bringToFront() {
    showOverLockScreen();
    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
        Object service = getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager keyguard = service instanceof KeyguardManager ? (KeyguardManager) service : null;
        if (keyguard != null) {
          // A null callback means the outcome of the dismiss request is not observed.
          keyguard.requestDismissKeyguard(this, null);
        }
      }
      RingtonePlayer.INSTANCE.acquireWakeLock(this);
      if (!hasWindowFocus()) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * From Android 8.1 the activity methods replace the window flags. Older releases also get
   * FLAG_DISMISS_KEYGUARD, which newer releases handle through requestDismissKeyguard in
   * bringToFront.
   */
  private final void showOverLockScreen() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      return;
    }
    getWindow().addFlags(
        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    );
  }

  /**
   * Posted through runOnUiThread, which runs at once when already on the UI thread, so window
   * flags are only changed there.
   */
  private final void setScreenshotProtection(boolean enabled) {
    runOnUiThread(() -> applyScreenshotProtection(enabled, this));
  }

  /**
   * Any error while changing the flag is swallowed, leaving the previous state in place.
   */
  private static final void applyScreenshotProtection(boolean enabled, MainActivity activity) {
    try {
      if (enabled) {
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      }
    } catch (Throwable ignored) {}
  }

  private final void setKeepScreenOn(boolean enabled) {
    runOnUiThread(() -> applyKeepScreenOn(enabled, this));
  }

  private static final void applyKeepScreenOn(boolean enabled, MainActivity activity) {
    try {
      if (enabled) {
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Answers true at once when the permission is already granted; otherwise the result waits in
   * pendingPermissionResult until onRequestPermissionsResult answers it.
   */
  private final void requestPermission(String permission, MethodChannel.Result result) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
      result.success(true);
      return;
    }
    // Android runs one request at a time and cancels another (false), so the pending one is kept
    if (pendingPermissionResult != null) {
      result.success(false);
      return;
    }
    pendingPermissionResult = result;
    ActivityCompat.requestPermissions(
        this,
        new String[] { permission },
        101
    );
  }

  /**
   * Prefers the BluetoothManager adapter and falls back to the default adapter. It returns null
   * when neither exists or the lookup throws, and every caller treats null as Bluetooth
   * unavailable.
   */
  private final BluetoothAdapter getBluetoothAdapter() {
    try {
      Object service = getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothManager manager = service instanceof BluetoothManager ? (BluetoothManager) service : null;
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      return adapter == null ? BluetoothAdapter.getDefaultAdapter() : adapter;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Below Android 12 these runtime permissions do not exist, so the answer is true; otherwise both
   * CONNECT and SCAN must be granted. ADVERTISE is requested but not checked here.
   */
  private final boolean hasBluetoothPermissions() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return true;
    return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Request code 102 routes the answer to the Bluetooth branch of onRequestPermissionsResult.
   */
  private final void requestBluetoothPermissions() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return;
    ActivityCompat.requestPermissions(
        this,
        new String[] {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE
        },
        102
    );
  }

  /**
   * Each adapter query has its own try, so one exception leaves only that field at its default.
   * For example, with permissions denied on Android 12 and the adapter reporting enabled, the map
   * holds supported true, enabled true, permissionsGranted false, discovering false, bondedCount 0
   * and adapterName Bluetooth.
   */
  private final Map<String, Object> getBluetoothStatus() {
    BluetoothAdapter adapter = getBluetoothAdapter();
    boolean permissions = hasBluetoothPermissions();
    boolean enabled = false;
    boolean discovering = false;
    int bondedCount = 0;
    try {
      enabled = adapter != null && adapter.isEnabled();
    } catch (Throwable ignored) {}
    try {
      discovering = permissions && adapter != null && adapter.isDiscovering();
    } catch (Throwable ignored) {}
    try {
      if (permissions && enabled && adapter != null) {
        Set<?> bonded = adapter.getBondedDevices();
        bondedCount = bonded != null ? bonded.size() : 0;
      }
    } catch (Throwable ignored) {}
    String adapterName = "Bluetooth";
    try {
      adapterName = permissions && enabled
          ? (adapter != null ? adapter.getName() : "Android Bluetooth")
          : "Bluetooth";
      // A null name from the adapter shows as Android Bluetooth, while missing permissions or a
      // disabled adapter show as Bluetooth.
      if (adapterName == null) adapterName = "Android Bluetooth";
    } catch (Throwable ignored) {}
    return MapsKt.mapOf(
        TuplesKt.to("supported", adapter != null),
        TuplesKt.to("enabled", enabled),
        TuplesKt.to("permissionsGranted", permissions),
        TuplesKt.to("rfcommListening", rfcommListening),
        TuplesKt.to("discovering", discovering),
        TuplesKt.to("bondedCount", bondedCount),
        TuplesKt.to("discoveredCount", discoveredNames.size()),
        TuplesKt.to("adapterName", adapterName)
    );
  }

  /**
   * Needs an adapter, the runtime permissions and Bluetooth switched on; otherwise it returns
   * without starting anything, and a later call starts whatever is still missing.
   */
  private final void startBluetoothServices() {
    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null || !hasBluetoothPermissions() || !adapter.isEnabled()) return;
    if (!receiverRegistered) {
      try {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // If registration throws, receiverRegistered stays false, so the next call tries again.
        registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;
      } catch (Throwable ignored) {}
    }
    startGattServerAndAdvertising();
    startBleScan();
    // The flag is set before the thread starts, so a second call during startup does not launch
    // another server.
    if (!rfcommListening) {
      rfcommListening = true;
      // Runs on a daemon thread that blocks in accept() and hands each connection to its own
      // handler thread, so one slow client does not hold up the next accept.
      ThreadsKt.thread(true, true, null, "SpikBtServer", -1, () -> {
        BluetoothServerSocket serverSocket = null;
        try {
          serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(
              "SpikOfflineMesh",
              rfcommUuid
          );
          // Publishing the socket lets onDestroy close it, and closing it makes accept() throw and
          // ends the loop.
          rfcommServerSocket = serverSocket;
          while (rfcommListening) {
            BluetoothSocket socket;
            try {
              socket = serverSocket.accept();
            } catch (Throwable ignored) {
              // accept() fails once the server socket is closed
              break;
            }
            if (socket == null) continue;
            startClientHandler(socket);
          }
        } catch (Throwable ex) {
          Log.w("SpikBT", "RFCOMM server stopped: " + ex.getMessage());
        } finally {
          // Clearing the flag on any exit lets a later startBluetoothServices start a new server.
          rfcommListening = false;
          try {
            if (rfcommServerSocket != null) rfcommServerSocket.close();
          } catch (Throwable ignored) {}
          rfcommServerSocket = null;
        }
        return Unit.INSTANCE;
      });
    }
  }

  /**
   * Opens the GATT server and starts advertising as two separate steps. Each is skipped when its
   * field shows it is running, and a failed step is tried again on the next call.
   */
  private final void startGattServerAndAdvertising() {
    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null || !hasBluetoothPermissions() || !adapter.isEnabled()) return;
    if (gattServer == null) {
      try {
        Object service = getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManager manager = service instanceof BluetoothManager ? (BluetoothManager) service : null;
        if (manager == null) return;
        BluetoothGattServer server = manager.openGattServer(this, new BluetoothGattServerCallback() {
          @Override
          public void onCharacteristicWriteRequest(
              BluetoothDevice device,
              int requestId,
              BluetoothGattCharacteristic characteristic,
              boolean preparedWrite,
              boolean responseNeeded,
              int offset,
              byte[] value
          ) {
            Intrinsics.checkNotNullParameter(device, "device");
            Intrinsics.checkNotNullParameter(characteristic, "characteristic");
            // Writes to other characteristics or with an empty value are not delivered, though a
            // requested response is still sent. The sender is remembered so a later send can reach
            // it over GATT.
            if (Intrinsics.areEqual(characteristic.getUuid(), characteristicUuid) && value != null && value.length != 0) {
              final String packet = new String(value, Charsets.UTF_8);
              gattDevices.put(device.getAddress(), device);
              runOnUiThread(() -> deliverPacketToUi(MainActivity.this, packet));
            }
            // A GATT_SUCCESS reply with no value acknowledges a write-with-response. The field is
            // read again here because it can already be null after onDestroy.
            if (responseNeeded) {
              try {
                BluetoothGattServer activeServer = gattServer;
                if (activeServer != null) activeServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
              } catch (Throwable ignored) {}
            }
          }
        });
        if (server != null) {
          BluetoothGattService gattService = new BluetoothGattService(
              rfcommUuid,
              BluetoothGattService.SERVICE_TYPE_PRIMARY
          );
          // Read and both write types are allowed; GattConnectCallback uses the default write
          // type, which expects a response.
          BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(
              characteristicUuid,
              BluetoothGattCharacteristic.PROPERTY_READ |
                  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                  BluetoothGattCharacteristic.PROPERTY_WRITE,
              BluetoothGattCharacteristic.PERMISSION_READ |
                  BluetoothGattCharacteristic.PERMISSION_WRITE
          );
          gattService.addCharacteristic(chr);
          server.addService(gattService);
          gattServer = server;
        }
      } catch (Throwable ex) {
        Log.w("SpikBLE", "GATT server start failed: " + ex.getMessage());
      }
    }
    if (advertiseCallback == null) {
      try {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser != null) {
          // Uses low-power, connectable advertising that leaves out the device name and carries
          // only the service UUID, which is what startBleScan filters on.
          android.bluetooth.le.AdvertiseSettings settings = new android.bluetooth.le.AdvertiseSettings.Builder()
              .setAdvertiseMode(android.bluetooth.le.AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
              .setConnectable(true)
              .setTxPowerLevel(android.bluetooth.le.AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
              .build();
          android.bluetooth.le.AdvertiseData data = new android.bluetooth.le.AdvertiseData.Builder()
              .setIncludeDeviceName(false)
              .addServiceUuid(new ParcelUuid(rfcommUuid))
              .build();
          BleAdvertiseCallback callback = new BleAdvertiseCallback();
          advertiser.startAdvertising(settings, data, callback);
          // The callback is stored right after the start call; a start failure reported later is
          // only logged by BleAdvertiseCallback and leaves this field set.
          advertiseCallback = callback;
        }
      } catch (Throwable ex) {
        Log.w("SpikBLE", "BLE advertising exception: " + ex.getMessage());
      }
    }
  }

  /**
   * Starts at most one scan, limited to devices advertising the shared service UUID; a non-null
   * scanCallback means a scan is running.
   */
  private final void startBleScan() {
    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null || !hasBluetoothPermissions() || !adapter.isEnabled() || scanCallback != null) return;
    try {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) return;
      ScanFilter filter = new ScanFilter.Builder()
          .setServiceUuid(new ParcelUuid(rfcommUuid))
          .build();
      ScanSettings settings = new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
          .build();
      ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
          Intrinsics.checkNotNullParameter(result, "result");
          BluetoothDevice device = result.getDevice();
          if (device == null) return;
          String address = device.getAddress();
          if (address == null) return;
          gattDevices.put(address, device);
          String name = "Spik BLE Peer";
          try {
            String deviceName = device.getName();
            if (deviceName != null) name = deviceName;
          } catch (Throwable ignored) {}
          // Builds a stable BLE peer id from the address: for example, AA:BB:CC:DD:EE:FF becomes
          // ble-aabbccddeeff.
          String id = "ble-" + StringsKt.replace(address, ":", "", false).toLowerCase(Locale.ROOT);
          String peerName = name;
          // Every scan result is reported, so Dart can receive the same peer many times.
          runOnUiThread(() -> sendBlePeerEvent(MainActivity.this, id, peerName, address));
        }
      };
      scanner.startScan(CollectionsKt.listOf(filter), settings, callback);
      scanCallback = callback;
    } catch (Throwable ex) {
      Log.w("SpikBLE", "BLE scan exception: " + ex.getMessage());
    }
  }

  /**
   * Starts classic discovery unless one is already running, and its finds arrive through
   * discoveryReceiver. Every bonded device is then recorded and probed at once.
   */
  private final void discoverBondedDevices() {
    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null || !hasBluetoothPermissions() || !adapter.isEnabled()) return;
    try {
      if (!adapter.isDiscovering()) {
        adapter.startDiscovery();
      }
    } catch (Throwable ignored) {}
    // getBondedDevices can throw or return null, and both cases become an empty set.
    Set bondedDevices = null;
    try {
      bondedDevices = adapter.getBondedDevices();
    } catch (Throwable ignored) {
      bondedDevices = SetsKt.emptySet();
    }
    if (bondedDevices == null) bondedDevices = SetsKt.emptySet();
    for (Object item : bondedDevices) {
      if (!(item instanceof BluetoothDevice)) continue;
      BluetoothDevice device = (BluetoothDevice) item;
      String address = device.getAddress();
      if (address == null) continue;
      String name = null;
      try {
        name = device.getName();
        if (name == null) name = address;
      } catch (Throwable ignored) {
        name = address;
      }
      discoveredNames.put(address, name);
      probePeer(device);
    }
  }

  /**
   * Skipped until a local peer id is set, because the hello must carry it. Each probe runs on its
   * own daemon thread: connect over RFCOMM, send one hello line, read one reply line, then close.
   */
  private final void probePeer(BluetoothDevice device) {
    if (localPeerId.length() == 0) return;
    ThreadsKt.thread(true, true, null, "SpikBtProbe", -1, () -> {
      BluetoothSocket socket = null;
      try {
        socket = device.createInsecureRfcommSocketToServiceRecord(rfcommUuid);
        socket.connect();
        OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8);
        BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.UTF_8));
        // Send a hello line and learn the remote peer's id from its reply
        JSONObject hello = new JSONObject();
        hello.put("type", "spik-bt-hello");
        hello.put("peerId", localPeerId);
        hello.put("name", localPeerName);
        out.write(hello.toString() + "\n");
        out.flush();
        String line = input.readLine();
        // No reply, or a blank one, ends the probe without recording a peer.
        if (line == null || StringsKt.isBlank(line)) return Unit.INSTANCE;
        JSONObject json = new JSONObject(line);
        String peerId = json.optString("peerId", "");
        String deviceName = device.getName();
        // The name comes from the reply if present, otherwise from the device name, and otherwise
        // from the peer id.
        String peerName = json.optString("name", deviceName == null ? peerId : deviceName);
        // A reply carrying the local id is ignored, so this device is never listed as its own
        // peer.
        if (peerId.length() > 0 && !Intrinsics.areEqual(peerId, localPeerId)) {
          peerAddresses.put(peerId, device.getAddress());
          notifyPeerFound(peerId, peerName, device.getAddress());
        }
      } catch (Throwable ignored) {
      } finally {
        try {
          if (socket != null) socket.close();
        } catch (Throwable ignored) {}
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Answers false at once when Bluetooth cannot be used; otherwise a background thread later
   * reports whether any target answered.
   */
  private final void sendPacketToPeer(
      String targetPeerId,
      String address,
      String packetJson,
      MethodChannel.Result result
  ) {
    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null || !hasBluetoothPermissions() || !adapter.isEnabled()) {
      result.success(false);
      return;
    }
    ThreadsKt.thread(true, true, null, "SpikBtSend", -1, () -> {
      boolean sent = false;
      // An ordered set tries the explicit address first and then the mapped one, without
      // duplicates; when the two are equal, that address is tried once.
      Set<String> addresses = new LinkedHashSet<>();
      if (address.length() > 0) addresses.add(address);
      String mapped = peerAddresses.get(targetPeerId);
      if (mapped != null) addresses.add(mapped);
      // With neither an explicit nor a known address, every discovered and bonded address is tried
      // in turn.
      if (addresses.isEmpty()) {
        addresses.addAll(discoveredNames.keySet());
        try {
          Iterable<?> bonded = adapter.getBondedDevices();
          if (bonded != null) {
            for (Object candidate : bonded) {
              if (!(candidate instanceof BluetoothDevice)) continue;
              String bondedAddress = ((BluetoothDevice) candidate).getAddress();
              if (bondedAddress != null) addresses.add(bondedAddress);
            }
          }
        } catch (Throwable ignored) {}
      }
      for (String targetAddress : addresses) {
        BluetoothSocket socket = null;
        try {
          BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
          if (device == null) continue;
          socket = device.createInsecureRfcommSocketToServiceRecord(rfcommUuid);
          socket.connect();
          OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8);
          BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.UTF_8));
          // Newlines inside the packet become spaces, because the receiver reads exactly one line.
          out.write(StringsKt.replace(packetJson, "\n", " ", false) + "\n");
          out.flush();
          String line = input.readLine();
          // Any non-blank reply counts as delivered, whichever peer id it carries.
          if (line != null && !StringsKt.isBlank(line)) {
            sent = true;
            JSONObject json = new JSONObject(line);
            String peerId = json.optString("peerId", "");
            String peerName = json.optString("name", peerId);
            if (peerId.length() > 0) {
              peerAddresses.put(peerId, targetAddress);
              notifyPeerFound(peerId, peerName, targetAddress);
            }
            // The loop stops at the intended peer, or at the first answer for ids starting with
            // bt-; otherwise it goes on to the remaining addresses, and each one that answers
            // receives the packet.
            if (Intrinsics.areEqual(peerId, targetPeerId) || StringsKt.startsWith(targetPeerId, "bt-", false)) break;
          }
        } catch (Throwable ignored) {
        } finally {
          try {
            if (socket != null) socket.close();
          } catch (Throwable ignored) {}
        }
      }
      // No RFCOMM peer answered: try BLE GATT writes to known BLE devices
      if (!sent && !gattDevices.isEmpty()) {
        for (BluetoothDevice device : gattDevices.values()) {
          if (gattWritePacket(device, packetJson)) {
            sent = true;
            break;
          }
        }
      }
      final boolean finalSent = sent;
      // The result is answered once, on the UI thread, after all attempts have finished.
      runOnUiThread(() -> result.success(finalSent));
      return Unit.INSTANCE;
    });
  }

  /**
   * Connects over LE with GattConnectCallback and waits up to 4 seconds for the latch, then closes
   * the connection either way. The return value is whether writeCharacteristic accepted the write,
   * so a timeout before discovery gives false.
   */
  private final boolean gattWritePacket(BluetoothDevice device, String packetJson) {
    CountDownLatch latch = new CountDownLatch(1);
    Ref.BooleanRef written = new Ref.BooleanRef();
    BluetoothGatt gatt = null;
    try {
      byte[] bytes = packetJson.getBytes(Charsets.UTF_8);
      gatt = device.connectGatt(this, false, new GattConnectCallback(latch, bytes, written),
          BluetoothDevice.TRANSPORT_LE);
      latch.await(4, TimeUnit.SECONDS);
    } catch (Throwable ignored) {
    } finally {
      try {
        if (gatt != null) gatt.close();
      } catch (Throwable ignored) {}
    }
    return written.element;
  }

  /**
   * Serves one inbound RFCOMM connection: it reads one JSON line, learns the sender, always
   * replies with a hello-ack and forwards anything that is not a hello to Dart. The socket is then
   * closed, so each connection carries one line.
   */
  private final void startClientHandler(BluetoothSocket socket) {
    ThreadsKt.thread(true, true, null, "SpikBtClientHandler", -1, () -> {
      try {
        String remoteAddress = socket.getRemoteDevice() == null
            ? ""
            : socket.getRemoteDevice().getAddress();
        if (remoteAddress == null) remoteAddress = "";
        BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.UTF_8));
        OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8);
        String line = input.readLine();
        if (line != null && !StringsKt.isBlank(line)) {
          JSONObject json = new JSONObject(line);
          String type = json.optString("type", "");
          // senderId and senderName, as found in packets, take priority over a hello's peerId and
          // name; for example {"type":"msg","senderId":"p7"} records p7 with the name p7.
          String peerId = json.optString("senderId", json.optString("peerId", ""));
          String peerName = json.optString("senderName", json.optString("name", peerId));
          // A peer is recorded only when both its id and the remote address are known.
          if (peerId.length() > 0 && remoteAddress.length() > 0) {
            peerAddresses.put(peerId, remoteAddress);
            discoveredNames.put(remoteAddress, peerName);
            notifyPeerFound(peerId, peerName, remoteAddress);
          }
          JSONObject hello = new JSONObject();
          hello.put("type", "spik-bt-hello-ack");
          hello.put("peerId", localPeerId);
          hello.put("name", localPeerName);
          // The ack is sent for packets too, because senders count any non-blank reply as delivery
          // and read the peer id from it.
          out.write(hello.toString() + "\n");
          out.flush();
          // Anything other than a hello is a packet for the Flutter side
          if (!Intrinsics.areEqual(type, "spik-bt-hello")) {
            runOnUiThread(() -> deliverPacketToUi(MainActivity.this, line));
          }
        }
      } catch (Throwable ignored) {
      } finally {
        try {
          socket.close();
        } catch (Throwable ignored) {}
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Called from the probe, send and client-handler threads, so the channel call is posted to the
   * UI thread.
   */
  private final void notifyPeerFound(String peerId, String peerName, String address) {
    runOnUiThread(() -> sendPeerEvent(MainActivity.this, peerId, peerName, address));
  }

  /**
   * RFCOMM peers use the same onBluetoothPeer method as BLE peers; only the transport label
   * differs.
   */
  private static final void sendPeerEvent(
      MainActivity activity,
      String peerId,
      String peerName,
      String address
  ) {
    if (activity.bluetoothChannel != null) {
      activity.bluetoothChannel.invokeMethod(
          "onBluetoothPeer",
          MapsKt.mapOf(
              TuplesKt.to("id", peerId),
              TuplesKt.to("name", peerName),
              TuplesKt.to("address", address),
              TuplesKt.to("transport", "Bluetooth RFCOMM")
          )
      );
    }
  }

  private static final void sendBlePeerEvent(
      MainActivity activity,
      String peerId,
      String peerName,
      String address
  ) {
    if (activity.bluetoothChannel != null) {
      activity.bluetoothChannel.invokeMethod(
          "onBluetoothPeer",
          MapsKt.mapOf(
              TuplesKt.to("id", peerId),
              TuplesKt.to("name", peerName),
              TuplesKt.to("address", address),
              TuplesKt.to("transport", "Bluetooth BLE")
          )
      );
    }
  }

  /**
   * Passes the RFCOMM line or decoded GATT payload to Dart unchanged; events are dropped while no
   * channel is configured.
   */
  private static final void deliverPacketToUi(MainActivity activity, String packetJson) {
    if (activity.bluetoothChannel != null) {
      activity.bluetoothChannel.invokeMethod("onBluetoothPacket", packetJson);
    }
  }
}
