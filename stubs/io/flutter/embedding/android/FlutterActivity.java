// Stand-in for Flutter's FlutterActivity: no engine or Dart VM runs. onCreate creates the stand-in
// FlutterEngine and calls configureFlutterEngine, which attaches the app's plugins as Flutter's
// generated plugin registrant does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    // Unlike Flutter, onCreate sets no content view, so the activity shows nothing.
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    new FlutterCallkitIncomingPlugin()
        .onAttachedToEngine(getApplicationContext(), flutterEngine.getDartExecutor().getBinaryMessenger());
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
