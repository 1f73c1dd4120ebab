/*
 * Defines three cache modes, CACHE, CONDITIONAL_CACHE and NETWORK, with no behaviour attached.
 */
package app.core;

public enum CacheMode {
    CACHE,
    CONDITIONAL_CACHE,
    NETWORK;
}
