/*
 * Records the answer as value and text, where text keeps "no answer" until success, error or
 * notImplemented runs.
 */
package gr.brirevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart side's end of one method call, sent through the engine stand-in's messenger; await runs
 * the main looper until an answer given later comes, for a few seconds at most.
 */
final class DartCall implements MethodChannel.Result {
  private volatile boolean answered;
  volatile Object value;
  volatile String text = "no answer";

  static DartCall send(MainActivity activity, String channel, String method, Object arguments) {
    DartCall call = new DartCall();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .callFromDart(channel, method, arguments, call);
    // Runs work posted to the main looper so an answer given at once is already in place on
    // return.
    shadowOf(Looper.getMainLooper()).idle();
    return call;
  }

  DartCall await() {
    // Waits at most 6 seconds in 10 ms steps and returns even without an answer.
    long deadline = System.currentTimeMillis() + 6000;
    while (!answered && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    return this;
  }

  @Override
  public void success(Object result) {
    value = result;
    text = String.valueOf(result);
    // Set after value and text, so a thread that sees answered true also sees them.
    answered = true;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    // An error leaves value null.
    text = "error " + errorCode + ": " + errorMessage;
    answered = true;
  }

  @Override
  public void notImplemented() {
    text = "not implemented";
    answered = true;
  }
}
