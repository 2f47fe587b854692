/*
 * Keeps one risk-data string from RiskDataBuilder and the time it was built, under one class-wide
 * lock. Either getter builds the data on first use, and isFresh compares its age with the timeout
 * from setCacheTimeout.
 */
package com.paypal.android.lib.riskcomponent;

import com.paypal.android.lib.riskcomponent.data.RiskDataBuilder;

public final class RiskDataCache {

    private static String cachedData;
    private static long cachedAt;
    private static long cacheTimeout;

    private RiskDataCache() {
    }

    public static synchronized void refresh() {
        cachedData = RiskDataBuilder.build(true);
        cachedAt = System.currentTimeMillis();
    }

    public static synchronized void setCacheTimeout(long timeout) {
        cacheTimeout = timeout;
    }

    public static synchronized String getCachedData() {
        if (cachedData == null) {
            refresh();
        }
        return cachedData;
    }

    public static synchronized long getCachedAt() {
        // Zero means refresh has never run.
        if (cachedAt == 0) {
            refresh();
        }
        return cachedAt;
    }

    // True while the cached data is younger than the timeout.
    public static synchronized boolean isFresh() {
        // Until setCacheTimeout is called the timeout is 0, so data is fresh only within the
        // millisecond it was built.
        return System.currentTimeMillis() - RiskDataCache.getCachedAt() <= cacheTimeout;
    }
}
