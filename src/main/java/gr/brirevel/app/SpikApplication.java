/*
 * Keeps one wake-up alarm armed for the first unaccepted call in the ACTIVE_CALLS list and
 * recomputes it whenever that list changes. onCreate registers a listener on the plugin's
 * preferences, expires overdue calls and computes the schedule. Each recomputation records when
 * calls were first seen and clears pending-call records of calls that left the list. It then
 * cancels the alarm, expires the call at once if its deadline has passed, or sets an alarm that
 * delivers the timeout broadcast to CallTimeoutReceiver.
 */
package gr.brirevel.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpikApplication extends Application {
    private SharedPreferences preferences;
    /**
     * Maps callkit id to callId as of the previous recomputation; it is compared with the new list
     * to find calls that disappeared.
     */
    private final Map<String, String> activeCalls = new LinkedHashMap<>();

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * unreferenced lambda could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
        (prefs, key) -> {
            if ("ACTIVE_CALLS".equals(key)) {
                rescheduleTimeouts();
            }
        };

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("flutter_callkit_incoming", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Removes calls that went stale while the process was not running. Its commit may already
        // trigger the listener; the explicit call below covers the case where nothing changed.
        CallTimeoutReceiver.Companion.expireActiveCalls(this, null, null);
        rescheduleTimeouts();
    }

    /**
     * Synchronized so that overlapping runs cannot interleave their updates to activeCalls and to
     * the first-seen store.
     */
    private synchronized void rescheduleTimeouts() {
        SharedPreferences prefs = preferences;
        if (prefs == null) {
            return;
        }
        String raw = prefs.getString("ACTIVE_CALLS", "[]");
        if (raw == null) {
            raw = "[]";
        }
        String nextCallkitId = null;
        String nextCallId = null;
        long nextTriggerAt = 0L;
        Map<String, String> currentCalls = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        long defaultTimeoutMs = 45000L;
        // When each listed call was first seen, kept across changes and restarts for calls without a
        // creation time. Clearing first drops calls no longer listed.
        SharedPreferences firstSeen = getSharedPreferences("spik_call_first_seen", Context.MODE_PRIVATE);
        SharedPreferences.Editor firstSeenEdit = firstSeen.edit().clear();
        try {
            JSONArray array = new JSONArray(raw);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                String id = obj.optString("id", "");
                if (id.isEmpty()) continue;
                JSONObject extra = obj.optJSONObject("extra");
                String callId = extra != null ? extra.optString("callId", "") : null;
                if (callId != null && callId.isEmpty()) {
                    callId = null;
                }
                currentCalls.put(id, callId);
                // A call keeps its earlier first-seen time; a newly listed call takes now.
                long seenAt = firstSeen.getLong(id, now);
                firstSeenEdit.putLong(id, seenAt);

                boolean isAccepted = obj.optBoolean("isAccepted", false);
                if (isAccepted) continue;
                // Only the first unaccepted call in list order is scheduled; later ones are still
                // recorded above and are considered once it leaves the list.
                if (nextCallkitId != null) continue;

                long createdAt = CallTimeoutReceiver.Companion.getCreatedAtMillis(extra);
                // A missing or non-positive duration falls back to 45 s.
                long durationMs = obj.optLong("duration", defaultTimeoutMs);
                if (durationMs <= 0L) {
                    durationMs = defaultTimeoutMs;
                }
                // With a creation time the deadline is createdAt plus 45 s and duration is
                // ignored. Otherwise it is the first-seen time plus duration. For example, createdAt
                // 10000 gives 55000.
                long triggerAt = createdAt > 0L ? createdAt + defaultTimeoutMs : seenAt + durationMs;
                nextCallkitId = id;
                nextCallId = callId;
                nextTriggerAt = triggerAt;
            }
            // Applied only after the whole list has parsed; on a parse failure the earlier
            // first-seen records stay untouched.
            firstSeenEdit.apply();
        } catch (Throwable ignored) {
            // ignore
        }

        // Calls present last time but gone now have their pending-call record cleared, using the
        // callId remembered for them.
        for (Map.Entry<String, String> entry : activeCalls.entrySet()) {
            String id = entry.getKey();
            String callId = entry.getValue();
            if (!currentCalls.containsKey(id)) {
                CallTimeoutReceiver.Companion.clearPendingCall(this, callId);
            }
        }
        activeCalls.clear();
        activeCalls.putAll(currentCalls);

        if (nextCallkitId == null) {
            cancelTimeoutAlarm();
            return;
        }

        // A deadline already past is handled at once instead of by an alarm set in the past. The
        // expiry rewrites ACTIVE_CALLS, and the listener then recomputes the schedule for the next
        // call.
        if (nextTriggerAt <= now) {
            cancelTimeoutAlarm();
            CallTimeoutReceiver.Companion.expireActiveCalls(this, nextCallkitId, nextCallId);
            return;
        }

        scheduleTimeoutAlarm(nextCallkitId, nextCallId, nextTriggerAt);
    }

    private void scheduleTimeoutAlarm(String callkitId, String callId, long triggerAt) {
        Object service = getSystemService(Context.ALARM_SERVICE);
        AlarmManager am = service instanceof AlarmManager ? (AlarmManager) service : null;
        if (am == null) return;
        PendingIntent intent = createTimeoutIntent(callkitId, callId, PendingIntent.FLAG_UPDATE_CURRENT);
        if (intent == null) return;
        try {
            // RTC_WAKEUP reads triggerAt on the same wall clock as System.currentTimeMillis, and
            // setAndAllowWhileIdle lets the alarm fire while the device is idle.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private void cancelTimeoutAlarm() {
        Object service = getSystemService(Context.ALARM_SERVICE);
        AlarmManager am = service instanceof AlarmManager ? (AlarmManager) service : null;
        if (am == null) return;
        // FLAG_NO_CREATE yields null when no matching intent exists, leaving nothing to cancel.
        // Extras take no part in the match, so this finds the scheduled intent without its ids.
        PendingIntent intent = createTimeoutIntent(null, null, PendingIntent.FLAG_NO_CREATE);
        if (intent == null) return;
        try {
            am.cancel(intent);
            intent.cancel();
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Action, receiver and the fixed request code identify a single PendingIntent, so scheduling
     * again replaces the earlier alarm and FLAG_UPDATE_CURRENT swaps in the new ids. A mutability
     * flag such as FLAG_IMMUTABLE is required on newer API levels.
     */
    private PendingIntent createTimeoutIntent(
        String callkitId,
        String callId,
        int flags
    ) {
        Intent intent = new Intent(this, CallTimeoutReceiver.class);
        intent.setAction("gr.brirevel.app.ACTION_CALLKIT_TIMEOUT");
        if (callkitId != null) {
            intent.putExtra("callkitId", callkitId);
        }
        if (callId != null) {
            intent.putExtra("callId", callId);
        }
        return PendingIntent.getBroadcast(
            this,
            4712,
            intent,
            PendingIntent.FLAG_IMMUTABLE | flags
        );
    }
}
