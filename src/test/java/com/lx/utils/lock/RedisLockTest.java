/*
 * Checks RedisLock over Redis: the holder can lock again and must unlock as many times, while
 * another holder is refused until the last release.
 */
package com.lx.utils.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.AppTest;
import com.lx.util.LX;
import com.lx.utils.OS;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RedisLockTest extends AppTest {

    @Autowired
    private LockManager lockManager;

    @Test
    void lockIsReentrantForItsHolderAndRefusedToOthersUntilReleased() {
        String key = "test:" + LX.uuid32(8);
        // A new trace id before each getLock makes the two locks act as different holders; the
        // test relies on each lock taking the trace id current when it is created.
        OS.setLogTraceId();
        RedisLock mine = lockManager.getLock(key, 10);
        OS.setLogTraceId();
        RedisLock other = lockManager.getLock(key, 10);

        assertTrue(mine.lock());
        assertTrue(mine.lock());
        assertFalse(other.lock());
        long start = System.currentTimeMillis();
        // While the key is held, tryLock keeps waiting for the full 300 ms before returning false.
        assertFalse(other.tryLock(300));
        assertTrue(System.currentTimeMillis() - start >= 300);

        assertTrue(mine.unlock());
        // One unlock of a lock taken twice still leaves it held against others.
        assertFalse(other.lock());
        assertTrue(mine.unlock());
        assertTrue(other.lock());
        assertTrue(other.unlock());
        assertFalse(other.unlock());
    }
}
