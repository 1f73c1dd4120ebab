package app.core;

/**
 * Callback interfaces for a client connecting and disconnecting, and for a connection that failed.
 */
public interface Listeners {
    public interface ConnectionCallbacks {
        void onConnected();
        void onDisconnected();
    }


    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
