/*
 * Draws 100 pairs of bounded numbers from ThreadLocalRandomProvider and checks each against its
 * range, then checks that getImpl returns the calling thread's ThreadLocalRandom.
 */
package app.random;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadLocalRandomProviderTest {
  @Test
  public void drawsFromTheCurrentThreadsThreadLocalRandom() {
    ThreadLocalRandomProvider random = new ThreadLocalRandomProvider();
    for (int i = 0; i < 100; i++) {
      // The lower bound is inclusive and the upper exclusive, so n must be one of -3 to 3.
      int n = random.nextInt(-3, 4);
      assertTrue(n >= -3 && n < 4);
      assertTrue(random.nextInt(5) < 5);
    }
    assertSame(ThreadLocalRandom.current(), random.getImpl());
  }
}
