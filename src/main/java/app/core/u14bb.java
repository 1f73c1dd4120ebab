package app.core;

/**
 * The host a PendingRequestQueue attaches to.
 */
public class u14bb {
    final PendingRequestQueue queue;

    u14bb(PendingRequestQueue queue) {
        this.queue = queue;
    }
}
