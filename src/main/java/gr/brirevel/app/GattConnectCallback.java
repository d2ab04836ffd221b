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

  GattConnectCallback(CountDownLatch latch, byte[] bytes, Ref.BooleanRef connected) {
    super();
    this.latch = latch;
    this.bytes = bytes;
    this.connected = connected;
  }

  final CountDownLatch latch;

  final byte[] bytes;

  final Ref.BooleanRef connected;

  @Override
  public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
    Intrinsics.checkNotNullParameter(g, "gatt");
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      g.requestMtu(512);
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      latch.countDown();
    }
  }

  @Override
  public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
    Intrinsics.checkNotNullParameter(g, "gatt");
    g.discoverServices();
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt g, int status) {
    Intrinsics.checkNotNullParameter(g, "gatt");
    BluetoothGattService service = g.getService(MainActivity.getRfcommUuid());
    BluetoothGattCharacteristic characteristic = service == null
        ? null
        : service.getCharacteristic(MainActivity.getCharacteristicUuid());
    if (characteristic != null) {
      characteristic.setValue(bytes);
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      connected.element = g.writeCharacteristic(characteristic);
    }
    latch.countDown();
  }
}
