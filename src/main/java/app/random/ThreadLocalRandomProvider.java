/*
 * Adapts the calling thread's ThreadLocalRandom to Kotlin's random API, fetching it per call so
 * each thread uses its own generator; from is inclusive, until exclusive.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

/**
 * Random source backed by the current thread's {@link ThreadLocalRandom}.
 */
public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
    @Override
    public int nextInt(int from, int until) {
        return ThreadLocalRandom.current().nextInt(from, until);
    }

    @Override
    public Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
