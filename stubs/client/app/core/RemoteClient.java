// Stand-in for Google Play services' GmsClient: "connects" to its service host in this process and reports the
// connection later on the main thread, as the real client does after binding to the Play services app.
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public class RemoteClient<T extends IInterface> {
    /** A non-zero ConnectionResult code makes connect() fail with it, as when Play services are missing. */
    public static int failure;
    private final T service;
    private final Listeners.ConnectionCallbacks connectionCallbacks;
    private final Listeners.OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public RemoteClient(T service, Listeners.ConnectionCallbacks connectionCallbacks, Listeners.OnConnectionFailedListener failedListener) {
        this.service = service;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        final int code = failure;
        final Callback callback = new Callback();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code != 0) {
                    failedListener.onConnectionFailed(new ConnectionResult(code, null));
                } else {
                    callback.onServiceConnected(null, service.asBinder());
                }
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public T getService() {
        return service;
    }

    public final class Callback implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected = true;
            connectionCallbacks.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            connectionCallbacks.onDisconnected();
        }
    }
}
