/*
 * Shows an ongoing, low-importance call notification from a foreground service for as long as the
 * static active flag is true. Companion.start sets the flag before asking the system to start the
 * service, and onStartCommand reads it: if true it makes sure the "spik_call" channel exists and
 * goes to the foreground, if false it stops itself. Companion.stop only stops the running service;
 * the flag has to be cleared through setActive(false) so that a later system restart ends at once.
 */
package gr.brirevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Keeps the app in the foreground with an ongoing call notification while a call is active.
 */
public final class CallForegroundService extends Service {
    public static final Companion Companion = new Companion();
    /**
     * Volatile because the Companion methods write it and onStartCommand reads it, possibly on
     * different threads; the write must be visible to the next start.
     */
    private static volatile boolean active;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started or restarted after the call ended, so it stops instead of going to the foreground.
        if (!active) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on the first start; later starts reuse it.
        if (manager.getNotificationChannel("spik_call") == null) {
            manager.createNotificationChannel(
                new NotificationChannel("spik_call", "Calls", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new Notification.Builder(this, "spik_call")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("Call in progress")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .build();
        // A service started through startForegroundService must call startForeground soon after,
        // or the system treats the start as failed.
        startForeground(4713, notification);
        // Sticky, so the system may restart the service after killing it, which is why the active
        // check above is needed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final class Companion {
        private Companion() {}

        public final void start(Context context) {
            // Set before the start request so that onStartCommand already sees true.
            setActive(true);
            ContextCompat.startForegroundService(context, new Intent(context, CallForegroundService.class));
        }

        public final void setActive(boolean value) {
            active = value;
        }

        public final void stop(Context context) {
            context.stopService(new Intent(context, CallForegroundService.class));
        }
    }
}
