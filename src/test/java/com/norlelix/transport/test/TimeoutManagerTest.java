/*
 * Checks that TimeoutManager picks a read timeout from ModelParameters by the requested URL: an
 * events include, a shop products path, and an accounts query that falls back to the default.
 */
package com.norlelix.transport.test;

import com.norlelix.transport.TimeoutManager;
import com.norlelix.util.ModelParameters;

import junit.framework.TestCase;

public class TimeoutManagerTest extends TestCase {

    public void testEventTimeout() throws Exception {
        assertEquals(ModelParameters.eventsTimeout, TimeoutManager.getTimeoutForUrl("http://shop-api.example:2500/peers/5730?include=events.event.observer"));
    }

    public void testProductsTimeout() throws Exception {
        assertEquals(ModelParameters.productsTimeout, TimeoutManager.getTimeoutForUrl("http://shop-api.example:2500/shops/29/products?include=product"));
    }
    
    public void testDefaultTimeout() throws Exception {
        // This accounts URL matches neither the events nor the products case, so the default read
        // timeout is expected.
        assertEquals(ModelParameters.defaultReadTimeout, TimeoutManager.getTimeoutForUrl("http://shop-api.example:2500/accounts?shop_short_name=sampleshop&include=account.sponsorships"));
    }
    
}
