// Stand-in for the flutter_callkit_incoming plugin's notification manager: only the clearing of an
// incoming-call notification, whose id is the hash of the callkit id.
package com.hiennv.flutter_callkit_incoming;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public final class CallkitNotificationManager {
  private final Context context;

  CallkitNotificationManager(Context context) {
    this.context = context;
  }

  public void clearIncomingNotification(Bundle data, boolean isAccepted) {
    String id = data.getString("EXTRA_CALLKIT_ID");
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (id != null && manager != null) {
      manager.cancel(id.hashCode());
    }
  }
}
