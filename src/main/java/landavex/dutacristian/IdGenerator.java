package landavex.dutacristian;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (request codes) that differ on every call; safe from any thread.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
