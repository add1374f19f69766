// Stand-in for the maker's framework class (that cannot be had): marks the start of a traced
// step and logs the time it took.
package com.ai.abc.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceTrace {

    private static final Logger log = LoggerFactory.getLogger(PerformanceTrace.class);

    public static long begin(String name) {
        return System.currentTimeMillis();
    }

    public static void timeConsuming(String name, long begin) {
        log.info("{} took {} ms", name, System.currentTimeMillis() - begin);
    }
}
