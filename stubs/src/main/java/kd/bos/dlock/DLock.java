// Stand-in for the host platform: a distributed lock by key, here a reentrant lock shared by the
// threads of this process; closing it releases what the holder took.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    /** Waits up to the milliseconds for the lock; false when it was not had. */
    public boolean tryLock(long millis) {
        try {
            return lock.tryLock(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Takes the lock at once if it is free; false when another holder has it. */
    public boolean tryLock() {
        return lock.tryLock();
    }
}
