// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.utils;

/** Time unit conversions; each truncates. */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long us2ms(long us) {
        return us / 1000;
    }

    public static long us2s(long us) {
        return us / 1_000_000;
    }

    public static long ms2s(long ms) {
        return ms / 1000;
    }
}
