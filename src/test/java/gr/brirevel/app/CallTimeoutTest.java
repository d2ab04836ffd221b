/*
 * Tests CallTimeoutReceiver, which reacts to the ACTIVE_CALLS list in the flutter_callkit_incoming
 * preferences. It keeps one alarm for the first unaccepted call, 45 seconds after its creation
 * time or after its duration when one is given, and when that alarm fires it removes expired
 * calls, cancels their notification, clears the pending incoming call in FlutterSharedPreferences
 * and sends ACTION_CALL_TIMEOUT to Dart. activeCalls writes the list and idles the main looper so
 * the receiver's reaction is done before the asserts.
 */
package gr.brirevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CallTimeoutTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences callkit = app.getSharedPreferences("flutter_callkit_incoming", Context.MODE_PRIVATE);
  private final SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final CallTimeoutReceiver.Companion receiver = CallTimeoutReceiver.Companion;
  /**
   * Captured once per test; every creation time and deadline below is measured from it.
   */
  private final long now = System.currentTimeMillis();

  /**
   * Builds one callkit entry; a createdAt of 0 leaves the key out, giving a call with no creation
   * time.
   */
  private static String call(String id, String callId, long createdAt, boolean accepted) {
    return "{\"id\":\"" + id + "\",\"isAccepted\":" + accepted + ",\"extra\":{\"callId\":\"" + callId + "\""
        + (createdAt != 0 ? ",\"createdAt\":" + createdAt : "") + "}}";
  }

  private void activeCalls(String... calls) {
    // commit writes at once, and the idle runs whatever the write posted to the main looper.
    callkit.edit().putString("ACTIVE_CALLS", "[" + String.join(", ", calls) + "]").commit();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Joins the ids in list order, so calls a, b and c read "abc".
   */
  private String activeIds() throws Exception {
    JSONArray array = new JSONArray(callkit.getString("ACTIVE_CALLS", "[]"));
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < array.length(); i++) ids.append(array.getJSONObject(i).getString("id"));
    return ids.toString();
  }

  private void pending(String json) {
    // The flutter. prefix is how the Flutter shared_preferences plugin names its keys.
    flutter.edit().putString("flutter.pending_incoming_call", json).commit();
  }

  private boolean hasPending() {
    return flutter.contains("flutter.pending_incoming_call");
  }

  @Test
  public void anUnansweredCallExpiresWhenItsAlarmFires() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // The call's notification is posted under the hash of its callkit id, so the expiry can find
    // and cancel it.
    manager.notify("c1".hashCode(), new Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_incoming).build());
    pending("{\"callId\":\"call-1\",\"createdAt\":" + now + "}");
    activeCalls(call("c1", "call-1", now, false));

    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The call was created at now, so its alarm is set for now plus 45000 ms.
    assertEquals(now + 45000, alarm.getTriggerAtMs());
    alarms.fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("", activeIds());
    assertEquals(0, shadowOf(manager).getActiveNotifications().length);
    assertFalse(hasPending());
    List<Map.Entry<String, MethodCall>> toDart =
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().takeSentToDart();
    MethodCall event = toDart.get(toDart.size() - 1).getValue();
    assertEquals("com.hiennv.flutter_callkit_incoming.ACTION_CALL_TIMEOUT", event.method);
    // Dart gets only the callkit id and the callId under extra.
    assertEquals(Map.of("id", "c1", "extra", Map.of("callId", "call-1")), event.arguments);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void createdAtIsTheFirstPositiveKeyInSecondsOrMilliseconds() throws Exception {
    assertEquals(0L, receiver.getCreatedAtMillis(null));
    // createdAt is checked before ts even though ts comes first in the JSON; 7 is read as seconds
    // and gives 7000.
    assertEquals(7000L, receiver.getCreatedAtMillis(new JSONObject("{\"ts\":5,\"createdAt\":7}")));
    // Zero and negative values are skipped, and a numeric string is trimmed: " 1700000000 " is
    // seconds, giving 1700000000000.
    assertEquals(1700000000000L, receiver.getCreatedAtMillis(
        new JSONObject("{\"createdAt\":0,\"created_at\":-3,\"ts\":\" 1700000000 \"}")));
    // A string that isn't a number is skipped, and 1700000000123 is already milliseconds, so it is
    // kept as it is.
    assertEquals(1700000000123L, receiver.getCreatedAtMillis(
        new JSONObject("{\"createdAt\":\"soon\",\"timestamp\":1700000000123}")));
    // A boolean and a zero give no time at all, so the answer is 0.
    assertEquals(0L, receiver.getCreatedAtMillis(new JSONObject("{\"createdAt\":true,\"ts\":0}")));
  }

  @Test
  public void expireRemovesUnacceptedTargetsAndOldCallsAndRewritesOnlyOnChange() throws Exception {
    // 60 seconds ago, past the 45-second limit.
    long old = now - 60000;
    // The alarm goes to b, the first unaccepted call, which has no creation time: nothing expires yet.
    activeCalls(call("a", "call-a", old, true), call("b", "call-b", 0, false),
        call("c", "call-c", now, false), call("d", "call-d", old, false));
    assertEquals("abcd", activeIds());

    // With no target only age counts: d is old and unaccepted, so it goes; a is old but accepted,
    // and b has no time.
    receiver.expireActiveCalls(app, null, null);
    assertEquals("abc", activeIds());
    // A matching callkit id removes b even though it has no creation time.
    receiver.expireActiveCalls(app, "b", null);
    assertEquals("ac", activeIds());
    receiver.expireActiveCalls(app, null, "call-c");
    assertEquals("a", activeIds());
    // An accepted call stays even when both ids match it.
    receiver.expireActiveCalls(app, "a", "call-a");
    assertEquals("a", activeIds());

    activeCalls(call("e", "call-e", now, false), call("g", "call-g", now, false));
    String stored = callkit.getString("ACTIVE_CALLS", null);
    // Nothing matches, so the stored string is not rewritten and stays exactly as written.
    receiver.expireActiveCalls(app, "x", "call-x");
    assertEquals(stored, callkit.getString("ACTIVE_CALLS", null));
  }

  @Test
  public void aPendingCallStaysOnlyWhileRecentAndOfAnotherCall() {
    pending("{\"callId\":\"x\",\"createdAt\":" + now + "}");
    // A recent pending call of another call, or with no call given, is kept.
    receiver.clearPendingCall(app, "y");
    receiver.clearPendingCall(app, null);
    assertTrue(hasPending());
    receiver.clearPendingCall(app, "x");
    assertFalse(hasPending());

    // Older than the limit, it is cleared whatever call is given.
    pending("{\"callId\":\"x\",\"createdAt\":" + (now - 60000) + "}");
    receiver.clearPendingCall(app, "y");
    assertFalse(hasPending());

    // A pending call without a callId, or one that isn't JSON, is always cleared.
    pending("{\"createdAt\":" + now + "}");
    receiver.clearPendingCall(app, "y");
    assertFalse(hasPending());

    pending("not json");
    receiver.clearPendingCall(app, "y");
    assertFalse(hasPending());
  }

  @Test
  public void theAlarmFollowsTheFirstUnacceptedCall() throws Exception {
    // Only one alarm exists, for b: a is accepted, and b comes before c.
    activeCalls(call("a", "call-a", now, true), call("b", "call-b", now - 1000, false), call("c", "call-c", now, false));
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(now - 1000 + 45000, alarm.getTriggerAtMs());
    Intent intent = shadowOf(alarm.operation).getSavedIntent();
    assertEquals("b", intent.getStringExtra("callkitId"));
    assertEquals("call-b", intent.getStringExtra("callId"));

    long before = System.currentTimeMillis();
    // With no creation time, a duration of 30000 sets the deadline 30 seconds from when the list
    // was written.
    activeCalls("{\"id\":\"d\",\"duration\":30000}");
    long triggerAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    assertTrue(triggerAt >= before + 30000 && triggerAt <= System.currentTimeMillis() + 30000);
    // A duration of 0 falls back to 45 seconds.
    activeCalls("{\"id\":\"d\",\"duration\":0}");
    triggerAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    assertTrue(triggerAt >= before + 45000);
    // A call without a creation time keeps its deadline while other calls come and go.
    Thread.sleep(20);
    // Written again 20 ms later with another call added, d keeps the deadline it was first given.
    activeCalls("{\"id\":\"d\",\"duration\":0}", "{\"id\":\"x\"}");
    assertEquals(triggerAt, alarms.peekNextScheduledAlarm().getTriggerAtMs());

    pending("{\"callId\":\"call-e\",\"createdAt\":" + now + "}");
    activeCalls(call("e", "call-e", now, false));
    assertTrue(hasPending());
    // An empty list clears the pending call and cancels the alarm.
    activeCalls();
    assertFalse(hasPending());
    assertNull(alarms.peekNextScheduledAlarm());

    // A call already past its deadline is removed as soon as it is written, and no alarm is left.
    activeCalls(call("f", "call-f", now - 60000, false));
    assertEquals("", activeIds());
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
