package cern.nxcals.common.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * A taken lock that try-with-resources releases.
 */
public final class AutoCloseableLock implements AutoCloseable {

    private final Lock lock;

    private AutoCloseableLock(Lock lock) {
        this.lock = lock;
    }

    /**
     * Takes the lock, waiting for it if needed.
     */
    public static AutoCloseableLock getFor(Lock lock) {
        // The lock is taken before the wrapper exists. If lock() throws, no close() can unlock a
        // lock that was never held.
        lock.lock();
        return new AutoCloseableLock(lock);
    }

    @Override
    public void close() {
        // Each getFor needs exactly one close. A second close unlocks again.
        lock.unlock();
    }
}
