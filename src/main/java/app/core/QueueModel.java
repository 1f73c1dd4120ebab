package app.core;

/**
 * The type a PendingRequestQueue holds as its model.
 */
public interface QueueModel {
}
