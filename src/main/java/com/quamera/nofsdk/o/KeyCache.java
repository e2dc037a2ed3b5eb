package com.quamera.nofsdk.o;

import java.security.Key;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keys already read from the key store, by alias. Purging the SDK's data clears it.
 */
public class KeyCache {

    public static final Map<String, Key> cache = Collections.synchronizedMap(new HashMap<>());

    public static Key get(String alias) {
        return cache.get(alias);
    }
}
