/*
 * Picks a read timeout for a URL: the pattern table is filled from ModelParameters on first
 * lookup, the first regex matching the whole URL wins, and unmatched URLs get the default.
 */
package com.norlelix.transport;

import com.norlelix.util.ModelParameters;

import java.util.HashMap;
import java.util.Map;

public class TimeoutManager {

    private static Map<String, String> timeouts = new HashMap<String, String>();

    public static String getTimeoutForUrl(String url) {
        if (timeouts.size() == 0) {
            initTimeouts();
        }

        for (String key : timeouts.keySet()) {
            if (url.matches(key)) {
                return timeouts.get(key);
            }
        }

        return ModelParameters.defaultReadTimeout;
    }

    private static void initTimeouts() {
        timeouts.put(".*peers/\\d+.*", ModelParameters.eventsTimeout);
        timeouts.put(".*/shops/\\d+/products.*", ModelParameters.productsTimeout);
    }
}
