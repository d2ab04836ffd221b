/*
 * Logs the error code when BLE advertising fails to start; successful starts are not reported.
 */
package gr.brirevel.app;

import android.bluetooth.le.AdvertiseCallback;
import android.util.Log;

public final class BleAdvertiseCallback extends AdvertiseCallback {
  BleAdvertiseCallback() {}

  @Override
  public void onStartFailure(int errorCode) {
    Log.w("SpikBLE", "BLE advertise failed: " + errorCode);
  }
}
