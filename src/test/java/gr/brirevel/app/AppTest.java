package gr.brirevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void launchStartsTheAppFromTheManifestAndRegistersTheChannels() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    assertTrue(activity.getApplication() instanceof SpikApplication);
    assertEquals("gr.brirevel.app", activity.getPackageName());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals("false", DartCall.send(activity, "gr.brirevel/audio", "isIgnoringBatteryOptimizations", null).text);
  }
}
