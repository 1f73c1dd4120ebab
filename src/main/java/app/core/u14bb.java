package app.core;

/**
 * The host a PendingRequestQueue attaches to.
 */
public class u14bb {
    u14bb(PendingRequestQueue queue) {
    }
}
