package com.norlelix.util;

/**
 * Settings of the model's transport. The timeouts are in milliseconds and kept as Strings, since
 * they go into Restlet context parameters.
 */
public class ModelParameters {

    /**
     * How many attempts a tracked call makes before it fails.
     */
    public static int httpCallAttemts = 3;

    /**
     * 30000 ms is 30 s; being a String, it must hold numeric text.
     */
    public static String defaultReadTimeout = "30000";

    /**
     * For event URLs ("peers/{id}"), which may wait for events to come.
     */
    public static String eventsTimeout = "60000";

    /**
     * For a shop's product list, which may be long.
     */
    public static String productsTimeout = "90000";
}
