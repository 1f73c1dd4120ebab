// Stand-in for Google Play services' client checks: the service is had only through a connected client.
package app.core;

import android.os.IInterface;

public final class ServiceConnector {
    public static void checkConnected(RemoteClient<?> client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    public static <T extends IInterface> T getService(RemoteClient<T> client) {
        checkConnected(client);
        return client.getService();
    }
}
