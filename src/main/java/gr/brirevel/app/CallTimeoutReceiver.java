/*
 * Expires unanswered incoming calls that are held as a JSON array under ACTIVE_CALLS in the
 * plugin's preferences. A call expires when a timeout broadcast names it, or when its recorded
 * creation time is more than 45 seconds old. onReceive filters the action and passes both ids to
 * expireActiveCalls. That method first rewrites the stored list without the expired calls. Then,
 * for each one, it clears the plugin notification, cancels the system notification, sends a
 * timeout event to Flutter and drops the matching pending-call record. clearPendingCall and
 * getCreatedAtMillis are also used by the application class, which schedules the broadcast.
 */
package gr.brirevel.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.hiennv.flutter_callkit_incoming.CallkitNotificationManager;
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallTimeoutReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored; either extra may be absent, and a null or
        // empty id then targets no call.
        if (intent == null || !"gr.brirevel.app.ACTION_CALLKIT_TIMEOUT".equals(intent.getAction())) {
            return;
        }
        String callkitId = intent.getStringExtra("callkitId");
        String callId = intent.getStringExtra("callId");
        Companion.expireActiveCalls(context, callkitId, callId);
    }

    public static final class Companion {
        private Companion() {}

        public final void expireActiveCalls(Context context, String callkitId, String callId) {
            long now = System.currentTimeMillis();
            // The same 45 s limit is used in clearPendingCall and as the application's default
            // timeout.
            long timeoutMs = 45000L;
            // Pairs of callkit id and stored callId; the notification and event steps run on them
            // only after the list has been saved.
            List<Pair<String, String>> toTimeout = new ArrayList<>();

            try {
                SharedPreferences prefs = context.getSharedPreferences("flutter_callkit_incoming", Context.MODE_PRIVATE);
                String stored = prefs.getString("ACTIVE_CALLS", "[]");
                String raw = stored != null ? stored : "[]";
                JSONArray array = new JSONArray(raw);
                JSONArray updated = new JSONArray();
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    String id = obj.optString("id", "");
                    boolean isAccepted = obj.optBoolean("isAccepted", false);
                    JSONObject extra = obj.optJSONObject("extra");
                    // This is null when there is no extra object or its callId is empty, so such a
                    // call can never match the callId argument.
                    String storedCallId = extra != null ? extra.optString("callId", "") : null;
                    if (storedCallId != null && storedCallId.isEmpty()) {
                        storedCallId = null;
                    }
                    long createdAt = getCreatedAtMillis(extra);
                    // Only a known creation time can time a call out here: with createdAt 10000
                    // and now 56000, the gap of 46000 exceeds 45000. A call with no timestamp
                    // leaves the list only when it is targeted by id.
                    boolean isTimedOut = createdAt > 0L && now - createdAt > timeoutMs;
                    boolean isTarget =
                        (callkitId != null && !callkitId.isEmpty() && id.equals(callkitId)) ||
                        (callId != null && !callId.isEmpty() && callId.equals(storedCallId));

                    // Accepted calls are always kept, even when targeted or old.
                    if (!isAccepted && (isTarget || isTimedOut)) {
                        toTimeout.add(new Pair<>(id, storedCallId));
                    } else {
                        updated.put(obj);
                    }
                }
                // The list is written back only when at least one call was removed. commit writes
                // synchronously, so the shortened list is stored before any notification is
                // touched.
                if (!toTimeout.isEmpty()) {
                    prefs.edit().putString("ACTIVE_CALLS", updated.toString()).commit();
                }
            } catch (Throwable ignored) {
                // ignore
            }

            // Each step below has its own try, so a failure in one still lets the others and
            // clearPendingCall run.
            for (Pair<String, String> call : toTimeout) {
                String id = call.getFirst();
                String storedCallId = call.getSecond();
                try {
                    Bundle args = new Bundle();
                    args.putString("EXTRA_CALLKIT_ID", id);
                    FlutterCallkitIncomingPlugin plugin = FlutterCallkitIncomingPlugin.Companion.getInstance();
                    // The instance or its manager may be null; then only the system-level cancel
                    // below removes the notification.
                    CallkitNotificationManager manager = plugin != null ? plugin.getCallkitNotificationManager() : null;
                    if (manager != null) {
                        manager.clearIncomingNotification(args, false);
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
                try {
                    Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationManager nm = service instanceof NotificationManager ? (NotificationManager) service : null;
                    if (nm != null) {
                        // This cancels the notification whose id is the hash of the callkit id,
                        // whether or not a plugin instance exists.
                        nm.cancel(id.hashCode());
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
                try {
                    if (FlutterCallkitIncomingPlugin.Companion.hasInstance()) {
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("id", id);
                        if (storedCallId != null) {
                            // The extra map carries callId only when the stored call had one,
                            // mirroring the stored entry's shape.
                            data.put("extra", Collections.singletonMap("callId", storedCallId));
                        }
                        FlutterCallkitIncomingPlugin.Companion.sendEvent("com.hiennv.flutter_callkit_incoming.ACTION_CALL_TIMEOUT", data);
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
                // Falls back to the broadcast's callId when the stored call had none.
                clearPendingCall(context, storedCallId != null ? storedCallId : callId);
            }

            // When nothing expired, a given callId still gets its pending-call record cleared if
            // that record matches or is stale.
            if (toTimeout.isEmpty() && callId != null && !callId.isEmpty()) {
                clearPendingCall(context, callId);
            }
        }

        /**
         * Removes the pending_incoming_call entry unless it is recent and belongs to another call.
         * For example, a pending callId "a" created 10 s ago, checked with callId "b", is kept. An
         * entry without a creation time counts as stale and is removed, and unparseable JSON is
         * removed too.
         */
        public final void clearPendingCall(Context context, String callId) {
            try {
                // FlutterSharedPreferences with the flutter. key prefix is where Flutter's
                // shared_preferences plugin stores values, so this edits a key the Dart side
                // reads.
                SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                String pendingJson = prefs.getString("flutter.pending_incoming_call", null);
                if (pendingJson == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                try {
                    JSONObject pending = new JSONObject(pendingJson);
                    String pendingId = pending.optString("callId", "");
                    long createdAt = getCreatedAtMillis(pending);
                    boolean isStale = !(createdAt > 0L && now - createdAt <= 45000L);
                    boolean isMatch;
                    if (callId != null && !callId.isEmpty()) {
                        // A pending entry without a callId matches any call.
                        isMatch = pendingId.isEmpty() || pendingId.equals(callId);
                    } else {
                        isMatch = pendingId.isEmpty();
                    }
                    // Keep a recent pending call that belongs to another call
                    if (!isStale && !isMatch) {
                        return;
                    }
                } catch (Throwable ignored) {
                    // unreadable entry is removed below
                }
                prefs.edit().remove("flutter.pending_incoming_call").commit();
            } catch (Throwable ignored) {
                // ignore
            }
        }

        /**
         * Returns the first positive timestamp among four key names, taken from a number or a
         * numeric string, in milliseconds; it returns 0 for a null object or when no value is
         * usable. For example, {"ts":"1500"} gives 1500000. {"createdAt":"x","ts":2000000000000}
         * skips the unparsable createdAt and returns 2000000000000 unchanged.
         */
        public final long getCreatedAtMillis(JSONObject extra) {
            if (extra == null) {
                return 0L;
            }
            String[] keys = {"createdAt", "created_at", "ts", "timestamp"};
            for (String key : keys) {
                Object value = extra.opt(key);
                if (value == null) {
                    continue;
                }
                long num;
                if (value instanceof Number) {
                    num = ((Number) value).longValue();
                } else if (value instanceof String) {
                    Long parsed = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) value).toString());
                    num = parsed != null ? parsed : 0L;
                } else {
                    num = 0L;
                }
                if (num > 0L) {
                    // Small values are taken as seconds and converted to milliseconds
                    return num < 100000000000L ? num * 1000L : num;
                }
            }
            return 0L;
        }
    }
}
