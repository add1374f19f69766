// Stand-in for the maker's framework class (that cannot be had): an in-memory map in place of
// the Redis cache (push failure counts per subscriber, plain cache values).
package com.ai.bss.infrastructure.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RedisSeqUtils {

    private static final String PUSH_FAILURE_TIMES = "pushFailureTimes_";

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object getPushFailureTimes(String subscriberId) {
        return CACHE.get(PUSH_FAILURE_TIMES + subscriberId);
    }

    public static void setPushFailureTimes(String subscriberId, int times) {
        CACHE.put(PUSH_FAILURE_TIMES + subscriberId, times);
    }

    public static void setRedisCacheValue(String key, String value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
