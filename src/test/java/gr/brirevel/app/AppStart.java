/*
 * Launches MainActivity from a launcher intent, then reads the calls file line by line. Each line
 * becomes a channel call through DartCall, and its answer is printed after a "> " echo of the
 * line. Messages the platform sent to Dart are drained and printed after start-up and after each
 * call. The printed lines show only what happened in order; no result is checked.
 */
package gr.brirevel.app;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, then plays the Dart side: each line of the file named by
 * -Dcalls is `channel method {json arguments}`, sent in order, with its answer and whatever the
 * platform sent to Dart printed as they come. Run by name only (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void run() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher)
        .create().start().resume().get();
    BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    System.out.println("started " + activity.getApplication().getClass().getName()
        + " and " + activity.getLocalClassName() + " in " + activity.getPackageName());
    // Shows what the activity sent to Dart during start-up, before any call is made.
    printSentToDart(messenger);
    // Reads the path from the calls system property, so the test fails at once when it isn't set.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // A limit of 3 keeps the JSON arguments whole even when they contain spaces.
      String[] parts = line.trim().split(" ", 3);
      // Skips blank lines and lines that have a channel but no method.
      if (parts.length < 2) continue;
      Map<String, Object> arguments = new LinkedHashMap<>();
      // With no third part the call gets an empty argument map, never null.
      JSONObject json = new JSONObject(parts.length > 2 ? parts[2] : "{}");
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // A JSON null becomes a Java null; other values are passed as org.json gives them, so
        // nested objects and arrays stay org.json types.
        arguments.put(key, json.isNull(key) ? null : json.get(key));
      }
      System.out.println("> " + line.trim());
      // Waits up to the DartCall deadline, so a call that never answers prints "no answer".
      System.out.println("< " + DartCall.send(activity, parts[0], parts[1], arguments).await().text);
      printSentToDart(messenger);
    }
  }

  private static void printSentToDart(BinaryMessenger messenger) {
    for (Map.Entry<String, MethodCall> message : messenger.takeSentToDart()) {
      System.out.println("to Dart: " + message.getKey() + " " + message.getValue().method
          + " " + message.getValue().arguments);
    }
  }
}
