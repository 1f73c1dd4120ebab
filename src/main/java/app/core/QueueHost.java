package app.core;

/**
 * The host a PendingRequestQueue attaches to.
 */
public class QueueHost {
    QueueHost(PendingRequestQueue queue) {
    }
}
