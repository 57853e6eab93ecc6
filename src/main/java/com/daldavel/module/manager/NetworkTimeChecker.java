package com.daldavel.module.manager;

import java.util.ArrayDeque;

/**
 * Learns how long to wait for a page from the load times seen lately: the longest of the last
 * few samples, never less than MIN_TIME_TO_WAIT. Times are in milliseconds.
 */
public class NetworkTimeChecker {
    public static final long MIN_TIME_TO_WAIT = 10000;

    private final int sampleCount;
    private final long initialTimeToWait;
    private final ArrayDeque<Long> samples = new ArrayDeque<>();

    public NetworkTimeChecker() {
        // Defaults: keep 3 samples and wait 10000 ms until the first sample arrives.
        this(3, (int) MIN_TIME_TO_WAIT);
    }

    public NetworkTimeChecker(int sampleCount, int initialTimeToWait) {
        // At least one sample is always kept, so a count of 0 or less acts as 1.
        this.sampleCount = Math.max(1, sampleCount);
        this.initialTimeToWait = initialTimeToWait;
    }

    public synchronized void setTimeToWait(long elapsed) {
        samples.addLast(elapsed);
        // The oldest sample goes first. With 3 kept, adding 4000, 12000, 9000 and 5000 leaves
        // 12000, 9000 and 5000.
        while (samples.size() > sampleCount) {
            samples.removeFirst();
        }
    }

    public synchronized long getTimeToWait() {
        if (samples.isEmpty()) {
            // The initial wait is returned as given, even when it is below MIN_TIME_TO_WAIT.
            return initialTimeToWait;
        }
        long longest = 0;
        for (long sample : samples) {
            longest = Math.max(longest, sample);
        }
        // For example, samples 3000 and 7000 give 10000, while a sample of 15000 gives 15000.
        return Math.max(MIN_TIME_TO_WAIT, longest);
    }
}
