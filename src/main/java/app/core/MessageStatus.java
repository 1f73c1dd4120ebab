package app.core;

/**
 * Message send states: 0 ready, 1 upload pending; below 0 the same states failed offline.
 */
public class MessageStatus {
    /**
     * 0 becomes -1 (send error), 1 becomes -2 (upload pending).
     */
    public static int toOffline(int status) {
        return -1 - status;
    }
}
