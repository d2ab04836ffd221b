/*
 * Carries out one BLE GATT write of a fixed byte array and signals the waiting caller through a
 * shared latch. Connecting triggers an MTU request, the MTU callback starts service discovery, and
 * discovery writes to the service and characteristic whose UUIDs MainActivity exposes. The latch
 * is released once, after discovery or on disconnect; when the characteristic is missing it is
 * still released and written stays false.
 */
package gr.brirevel.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.concurrent.CountDownLatch;

public final class GattConnectCallback extends BluetoothGattCallback {

  GattConnectCallback(CountDownLatch latch, byte[] bytes, Ref.BooleanRef written) {
    super();
    this.latch = latch;
    this.bytes = bytes;
    this.written = written;
  }

  final CountDownLatch latch;

  final byte[] bytes;

  final Ref.BooleanRef written;

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    Intrinsics.checkNotNullParameter(gatt, "gatt");
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // The write goes ahead whatever MTU is granted, because onMtuChanged ignores its status.
      gatt.requestMtu(512);
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      latch.countDown();
    }
  }

  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    Intrinsics.checkNotNullParameter(gatt, "gatt");
    gatt.discoverServices();
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    Intrinsics.checkNotNullParameter(gatt, "gatt");
    BluetoothGattService service = gatt.getService(MainActivity.getRfcommUuid());
    BluetoothGattCharacteristic characteristic = service == null
        ? null
        : service.getCharacteristic(MainActivity.getCharacteristicUuid());
    if (characteristic != null) {
      characteristic.setValue(bytes);
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      // Records only whether writeCharacteristic accepted the request, not whether the remote
      // confirmed it.
      written.element = gatt.writeCharacteristic(characteristic);
    }
    latch.countDown();
  }
}
