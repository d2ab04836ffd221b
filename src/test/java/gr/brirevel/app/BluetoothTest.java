/*
 * Tests the "gr.brirevel/bluetooth" channel of MainActivity against Robolectric's Bluetooth
 * shadows: the permission dialog, the start of the RFCOMM server, the GATT server, BLE advertising
 * and scanning and classic discovery, delivery of peers and packets to Dart, GATT writes, and
 * teardown. startWithBluetoothOn grants the permissions, turns the adapter on and polls until the
 * activity's private rfcommServerSocket field is set. connect feeds one line into a socket
 * accepted by that server, and awaitToDart drains the messenger, keeping messages it didn't ask
 * for so a later call can still find them.
 */
package gr.brirevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  /**
   * The order matters: it is compared with assertArrayEquals against the order the activity
   * requested.
   */
  private static final String[] PERMISSIONS = {
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Application app;
  private BluetoothAdapter adapter;
  /**
   * Messages taken from the messenger but not yet matched; takeSentToDart empties the messenger,
   * so without this list a peer message that came with a packet would be lost.
   */
  private final List<MethodCall> toDart = new ArrayList<>();

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    app = activity.getApplication();
    adapter = app.getSystemService(BluetoothManager.class).getAdapter();
  }

  private DartCall bluetooth(String method, Map<String, Object> arguments) {
    return DartCall.send(activity, "gr.brirevel/bluetooth", method, arguments);
  }

  private void startWithBluetoothOn() throws Exception {
    shadowOf(app).grantPermissions(PERMISSIONS);
    shadowOf(adapter).setEnabled(true);
    bluetooth("startAuto", Map.of("peerId", "me", "peerName", "Me"));
    // Polls at most 300 times 10 ms, about 3 seconds, for the server socket field; a test that
    // needs it fails later if it never appears.
    for (int i = 0; i < 300 && ReflectionHelpers.getField(activity, "rfcommServerSocket") == null; i++) {
      Thread.sleep(10);
    }
  }

  private BluetoothSocket connect(String address, String line) throws Exception {
    BluetoothServerSocket server = ReflectionHelpers.getField(activity, "rfcommServerSocket");
    // The shadow server hands out a socket as if the given device had connected.
    BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice(address));
    // Writes the line and a newline into the stream the activity reads from that socket.
    shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    return socket;
  }

  /** Runs the main looper until Dart has received a message with this method, and returns its arguments. */
  private Object awaitToDart(String method) throws InterruptedException {
    // At most 500 rounds of idling and 10 ms sleeps, about 5 seconds.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Map.Entry<String, MethodCall> message :
          activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().takeSentToDart()) {
        // Any message on another channel fails the test.
        assertEquals("gr.brirevel/bluetooth", message.getKey());
        toDart.add(message.getValue());
      }
      for (int j = 0; j < toDart.size(); j++) {
        // Takes the oldest message with that method and keeps the rest in order.
        if (toDart.get(j).method.equals(method)) return toDart.remove(j).arguments;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("Dart received no " + method);
  }

  private static BluetoothGattCharacteristic characteristic() {
    return new BluetoothGattCharacteristic(MainActivity.getCharacteristicUuid(),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
  }

  private ScanResult scanResult(String address) {
    // No scan record, signal strength -50 and timestamp 0.
    return new ScanResult(adapter.getRemoteDevice(address), null, -50, 0L);
  }

  @Test
  public void startAutoAsksForPermissionsAndTheDialogsAnswerStartsTheServices() {
    // requestPermissions true makes startAuto open the dialog with request code 102 instead of
    // starting anything.
    bluetooth("startAuto", Map.of("peerId", "me", "peerName", "Me", "requestPermissions", true));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(102, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);

    shadowOf(app).grantPermissions(PERMISSIONS);
    shadowOf(adapter).setEnabled(true);
    // Each grant result 0 is PERMISSION_GRANTED; this answer is what starts the receiver, GATT
    // server, advertising, scanning and discovery checked below.
    activity.onRequestPermissionsResult(102, PERMISSIONS, new int[] {0, 0, 0});
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    assertNotNull(ReflectionHelpers.getField(activity, "gattServer"));
    assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    assertTrue(adapter.isDiscovering());

    // scanNow answers with the same status map that getStatus gives.
    Map<?, ?> status = (Map<?, ?>) bluetooth("scanNow", null).value;
    assertEquals(true, status.get("permissionsGranted"));
    assertEquals(true, status.get("enabled"));
    assertEquals(true, status.get("rfcommListening"));
    assertEquals(status, bluetooth("getStatus", null).value);
    assertEquals(true, bluetooth("openBluetoothSettings", null).value);
    assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void peersAndPacketsReachDartFromRfcommGattAndScans() throws Exception {
    startWithBluetoothOn();
    // A hello line is answered with a hello-ack line carrying this side's peerId, read back from
    // the socket's output.
    BluetoothSocket hello = connect("AA:BB:CC:DD:EE:01", "{\"type\":\"spik-bt-hello\",\"peerId\":\"p1\",\"name\":\"Ann\"}");
    JSONObject ack = new JSONObject(new BufferedReader(new InputStreamReader(
        shadowOf(hello).getOutputStreamSink(), StandardCharsets.UTF_8)).readLine());
    assertEquals("spik-bt-hello-ack", ack.getString("type"));
    assertEquals("me", ack.getString("peerId"));
    assertEquals(Map.of("id", "p1", "name", "Ann", "address", "AA:BB:CC:DD:EE:01", "transport", "Bluetooth RFCOMM"),
        awaitToDart("onBluetoothPeer"));

    // A packet that isn't a hello reaches Dart as the raw line, and its sender is also reported as
    // a peer, p2.
    String packet = "{\"type\":\"chat\",\"senderId\":\"p2\",\"senderName\":\"Bo\"}";
    connect("AA:BB:CC:DD:EE:02", packet);
    assertEquals(packet, awaitToDart("onBluetoothPacket"));
    assertEquals("p2", ((Map<?, ?>) awaitToDart("onBluetoothPeer")).get("id"));

    BluetoothGattServer server = ReflectionHelpers.getField(activity, "gattServer");
    // Request id 1, not a prepared write, response needed, offset 0.
    shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), 1,
        characteristic(), false, true, 0,
        "{\"type\":\"gatt\"}".getBytes(StandardCharsets.UTF_8));
    assertEquals("{\"type\":\"gatt\"}", awaitToDart("onBluetoothPacket"));

    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
        .onScanResult(1, scanResult("AA:BB:CC:DD:EE:04"));
    Map<?, ?> blePeer = (Map<?, ?>) awaitToDart("onBluetoothPeer");
    // BLE peers get an id made of "ble-" and the address in lower case without colons:
    // AA:BB:CC:DD:EE:04 gives ble-aabbccddee04.
    assertEquals("ble-aabbccddee04", blePeer.get("id"));
    assertEquals("Bluetooth BLE", blePeer.get("transport"));

    // Reads the count first, so the check below needs only one ACTION_FOUND broadcast to add
    // exactly one device.
    int discovered = (Integer) ((Map<?, ?>) bluetooth("getStatus", null).value).get("discoveredCount");
    Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("AA:BB:CC:DD:EE:05"));
    app.sendBroadcast(found);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(discovered + 1, ((Map<?, ?>) bluetooth("getStatus", null).value).get("discoveredCount"));
  }

  @Test
  public void sendPacketWritesOverGattToAScannedDevice() throws Exception {
    startWithBluetoothOn();
    ScanResult result = scanResult("AA:BB:CC:DD:EE:06");
    // The GATT service uses the RFCOMM UUID, holding the write characteristic the activity looks
    // for.
    BluetoothGattService service = new BluetoothGattService(MainActivity.getRfcommUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(characteristic());
    // A one-element array lets the lambda hand the written bytes back to the test.
    byte[][] written = new byte[1][];
    // Runs when the activity connects to this device over GATT: it offers the service, reports the
    // connection, and then records the bytes written by the time that callback returned.
    shadowOf(result.getDevice()).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(service);
      shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
      written[0] = shadowOf(gatt).getLatestWrittenBytes();
    });
    // The scan result makes the device known to the activity before sendPacket.
    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, result);

    // The answer comes only after the GATT write, so the call has to be awaited.
    assertEquals(true, bluetooth("sendPacket", Map.of("targetPeerId", "p6", "packetJson", "{\"n\":1}")).await().value);
    assertEquals("{\"n\":1}", new String(written[0], StandardCharsets.UTF_8));
  }

  @Test
  public void sendPacketAnswersFalseAtOnceWhenBluetoothIsOff() {
    shadowOf(app).grantPermissions(PERMISSIONS);
    // The adapter was never enabled here, so the answer is there without awaiting.
    assertEquals(false, bluetooth("sendPacket", Map.of("targetPeerId", "p1", "packetJson", "{}")).value);
  }

  @Test
  public void teardownStopsEveryBluetoothService() throws Exception {
    startWithBluetoothOn();
    BluetoothGattServer server = ReflectionHelpers.getField(activity, "gattServer");
    // Destroying the activity must undo everything startAuto started, as the asserts below show.
    controller.pause().stop().destroy();
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    assertTrue(shadowOf(server).isClosed());
    assertNull(ReflectionHelpers.getField(activity, "rfcommServerSocket"));
  }
}
