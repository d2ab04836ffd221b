/*
 * Drives MainActivity through its platform channels with DartCall and checks the effects on
 * Robolectric shadows: window flags, the ringtone, the wake lock, settings intents, the call
 * foreground service and permission dialogs. Each test starts from a freshly set-up activity with
 * the keyguard marked locked. Answers are read from DartCall's text, where a success with null
 * reads "null", or from its value.
 */
package gr.brirevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.view.WindowManager;

import call.ringtone.RingtonePlayer;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Application app;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    app = activity.getApplication();
    // Calls come in on a locked phone; Robolectric's requestDismissKeyguard also fails without one.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
  }

  private DartCall audio(String method, Map<String, Object> arguments) {
    return DartCall.send(activity, "gr.brirevel/audio", method, arguments);
  }

  /**
   * Reads the private static ringtone field of RingtonePlayer by reflection; null means nothing is
   * playing. Renaming that field breaks these tests.
   */
  private static Ringtone playing() {
    return ReflectionHelpers.getStaticField(RingtonePlayer.class, "ringtone");
  }

  @Test
  public void launchStartsTheAppFromTheManifestOverTheLockScreenWithScreenshotsBlocked() {
    assertTrue(app instanceof SpikApplication);
    assertEquals("gr.brirevel.app", activity.getPackageName());
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertTrue(shadowOf(activity).getTurnScreenOn());
    assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
  }

  @Test
  public void ringtonePlaysUntilStoppedAndOnlyAnIncomingOneOutlivesOnStop() {
    // Gives the shadow media player a known 30-second source for the default ringtone URI so the
    // ringtone can be prepared and played.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
        new ShadowMediaPlayer.MediaInfo(30000, 0));
    assertEquals("null", audio("startRingtone", Map.of("sound", "classic", "incoming", true)).text);
    // An incoming ringtone also starts MainActivity again.
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNotNull(playing());
    assertTrue(RingtonePlayer.INSTANCE.getIncoming());
    // Stopping the activity leaves an incoming ringtone playing until stopRingtone.
    controller.pause().stop();
    assertNotNull(playing());
    controller.restart().resume();
    audio("stopRingtone", null);
    assertNull(playing());

    // A ringtone that isn't incoming ends with the activity's onStop, as the two asserts below
    // show.
    audio("startRingtone", Map.of("incoming", false, "wake", false));
    assertNotNull(playing());
    controller.pause().stop();
    assertNull(playing());
  }

  @Test
  public void wakeForCallTakesTheWakeLockAndRelaunchesWithoutWindowFocus() {
    // Clears earlier wake locks so getLatestWakeLock returns the one taken by wakeForCall.
    ShadowPowerManager.clearWakeLocks();
    assertEquals("null", audio("wakeForCall", null).text);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertNotNull(lock);
    assertTrue(lock.isHeld());
    Intent relaunch = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    // The relaunch carries the launcher category.
    assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));

    // stopRingtone also releases the wake lock, and bringToFront takes a new one.
    audio("stopRingtone", null);
    assertFalse(lock.isHeld());
    audio("bringToFront", null);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void screenFlagsFollowTheDartSide() {
    audio("setScreenshotProtection", Map.of("enabled", false));
    audio("setKeepScreenOn", Map.of("enabled", true));
    assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
    assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  @Test
  public void fullScreenIntentIsAskedOfTheSystemAndItsSettingsOpened() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Compares against what the system reports rather than a fixed value, so the test holds
    // whatever the shadow returns by default.
    assertEquals(manager.canUseFullScreenIntent(), audio("canUseFullScreenIntent", null).value);
    assertEquals(true, audio("requestFullScreenIntentPermission", null).value);
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", settings.getAction());
    // The settings screen is opened for this package through a package URI.
    assertEquals("package:gr.brirevel.app", settings.getDataString());
  }

  @Test
  public void batteryOptimisationIsReadAndItsSettingsFallBackAsWritten() {
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("gr.brirevel.app", true);
    assertEquals(true, audio("isIgnoringBatteryOptimizations", null).value);

    // With the request intent still resolvable the app starts REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    // directly.
    assertEquals(true, audio("requestIgnoreBatteryOptimizations", null).value);
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).getNextStartedActivity().getAction());

    // From here startActivity fails for intents no activity resolves, so openBatterySettings
    // answers false. Once a settings activity is registered for
    // IGNORE_BATTERY_OPTIMIZATION_SETTINGS, the request answers true again by starting that
    // fallback instead.
    shadowOf(app).checkActivities(true);
    assertEquals(false, audio("openBatterySettings", null).value);
    Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    info.activityInfo.name = "Settings";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, info);
    assertEquals(true, audio("requestIgnoreBatteryOptimizations", null).value);
    assertEquals(fallback.getAction(), shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void callServiceRunsInTheForegroundFromStartToStop() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // The channel call only records a started service; Robolectric does not run it, so the test
    // builds the service from that same intent.
    DartCall.send(activity, "gr.brirevel/callfg", "start", null);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());
    ServiceController<CallForegroundService> service =
        Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    assertEquals(1, shadowOf(manager).getActiveNotifications().length);

    DartCall.send(activity, "gr.brirevel/callfg", "stop", null);
    assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Destroying the service removes its foreground notification, so none are left.
    service.destroy();
    assertEquals(0, shadowOf(manager).getActiveNotifications().length);

    // Restarted by the system once the call is over: it stops itself instead.
    CallForegroundService restarted =
        Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 2).get();
    assertTrue(shadowOf(restarted).isStoppedBySelf());
    assertNull(shadowOf(restarted).getLastForegroundNotification());
  }

  @Test
  public void permissionIsTrueWhenGrantedElseTheDialogAnswers() {
    // With microphone not granted, a dialog with request code 101 for RECORD_AUDIO opens, and the
    // call stays unanswered until the dialog result arrives.
    DartCall microphone = DartCall.send(activity, "gr.brirevel/permissions", "ensurePermission",
        Map.of("permission", "microphone"));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(101, request.requestCode);
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    assertEquals("no answer", microphone.text);
    // A second request while one is open is cancelled; the open one still gets its answer.
    assertEquals(false, DartCall.send(activity, "gr.brirevel/permissions", "ensurePermission",
        Map.of("permission", "camera")).value);
    // A permission already granted answers true at once without a dialog.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(true, DartCall.send(activity, "gr.brirevel/permissions", "ensurePermission",
        Map.of("permission", "camera")).value);
    // Answering the open request with a denial finally resolves the first call to false.
    activity.onRequestPermissionsResult(101, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(false, microphone.value);
  }

  @Test
  public void unsupportedPermissionAndUnknownMethodsAreErrors() {
    // DartCall formats errors as "error code: message".
    assertEquals("error unsupported_permission: Unsupported permission: location",
        DartCall.send(activity, "gr.brirevel/permissions", "ensurePermission",
            Collections.singletonMap("permission", "location")).text);
    // Unknown methods on both channels answer notImplemented.
    assertEquals("not implemented", audio("vibrate", null).text);
    assertEquals("not implemented", DartCall.send(activity, "gr.brirevel/callfg", "pause", null).text);
  }
}
