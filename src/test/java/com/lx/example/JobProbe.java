package com.lx.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * The bean whose methods the test jobs call; each method counts its runs.
 */
@Component
public class JobProbe {

    /**
     * Atomic because jobs run on scheduler threads while the test reads the counts on its own
     * thread.
     */
    public final AtomicInteger ticks = new AtomicInteger();
    public final AtomicInteger idleTicks = new AtomicInteger();
    public final AtomicInteger storedTicks = new AtomicInteger();

    public void tick() {
        ticks.incrementAndGet();
    }

    public void idleTick() {
        idleTicks.incrementAndGet();
    }

    public void storedTick() {
        storedTicks.incrementAndGet();
    }
}
