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
    private final Listeners.StateListener stateListener;
    private final Listeners.OnEventListener eventListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public RemoteClient(T service, Listeners.StateListener stateListener, Listeners.OnEventListener eventListener) {
        this.service = service;
        this.stateListener = stateListener;
        this.eventListener = eventListener;
    }

    public void connect() {
        final int code = failure;
        final Callback callback = new Callback();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code != 0) {
                    eventListener.onEvent(new ServiceEvent(code, null));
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
            stateListener.onStart2();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            stateListener.onStop2();
        }
    }
}
