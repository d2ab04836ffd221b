/*
 * Plays the device's default ringtone for a call alert and holds a screen-waking wake lock while
 * it rings, keeping the state in static fields behind one shared instance. Starting a ringtone
 * always stops the previous one first. Stopping clears the incoming flag, stops the tone and
 * releases the wake lock together. The three mutating methods synchronize on the single instance,
 * and errors are logged or swallowed, never thrown.
 */
package call.ringtone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class RingtonePlayer {
    public static final RingtonePlayer INSTANCE = new RingtonePlayer();
    private static PowerManager.WakeLock wakeLock;
    private static Ringtone ringtone;
    /**
     * Volatile so that getIncoming, which is not synchronized, still sees the latest value written
     * under the lock.
     */
    private static volatile boolean incoming;

    private RingtonePlayer() {
    }

    public final boolean getIncoming() {
        return incoming;
    }

    public final synchronized void acquireWakeLock(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // A lock that is still held is kept as is, so repeated calls never stack several
            // locks.
            if (wakeLock != null && wakeLock.isHeld()) {
                return;
            }
            final Object systemService = context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            final PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService
                    : null;
            PowerManager.WakeLock newLock = null;
            if (powerManager != null) {
                final PowerManager.WakeLock lock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        "spik:incoming_call_wake"
                );
                if (lock != null) {
                    // The 30,000 ms timeout releases the lock after 30 s even if stopRingtone is
                    // never called.
                    lock.acquire(30_000L);
                    newLock = lock;
                }
            }
            // fall back to null if missing
            wakeLock = newLock;
        } catch (Throwable th) {
            // On any failure the previous wakeLock value is left untouched.
            return;
        }
    }

    public final synchronized void startRingtone(Context context, String sound, boolean incoming) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sound, "sound");
        // This also releases any wake lock, so a lock taken before startRingtone is dropped here
        // and must be acquired after it to last.
        stopRingtone();
        try {
            final Context applicationContext = context.getApplicationContext();
            android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
                    applicationContext,
                    RingtoneManager.TYPE_RINGTONE
            );
            // If no ringtone is set by the user, the system default ringtone URI is used instead.
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }

            Ringtone newRingtone = RingtoneManager.getRingtone(applicationContext, uri);

            if (newRingtone == null) {

                // Nothing plays here, and incoming stays false because stopRingtone has already
                // cleared it.
                return;
            }
            newRingtone.setAudioAttributes(
                    new AudioAttributes.
                            Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            );
            newRingtone.play();
            // Both fields are set only after play returns, so an exception leaves the cleared
            // state from stopRingtone.
            ringtone = newRingtone;
            RingtonePlayer.incoming = incoming;
            Log.d("SpikRingtone", "start ringtone@" + System.identityHashCode(newRingtone) + " incoming=" + incoming + " sound=" + sound);

        } catch (Throwable th) {
            Log.w("SpikRingtone", "start failed: " + th.getMessage());
        }
    }

    public final synchronized void stopRingtone() {
        // Cleared before stopping, so the flag reads false even when stop throws.
        incoming = false;
        try {
            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (Throwable th) {
            Log.w("SpikRingtone", "stop failed: " + th.getMessage());
        }
        // Logs null when nothing was playing.
        Log.d("SpikRingtone", "stop ringtone@" + (ringtone != null ? System.identityHashCode(ringtone) : null));
        // Dropped even when stop failed, so the next start never touches this tone again.
        ringtone = null;
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {
        }
        wakeLock = null;
    }
}
