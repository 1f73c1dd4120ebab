/*
 * Feeds Android service-binding events into a shared ConnectionState. Both handlers store the
 * binder (null on disconnect) and the component name, then notify each registered callback in
 * iteration order, and only then set the state code. All of this runs under the owning client's
 * lock.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Iterator;

/**
 * Records service connection changes and forwards them to the registered
 * callbacks.
 */
public final class ServiceConnectionHandler implements ServiceConnection {
	private ConnectionState owner;

	public ServiceConnectionHandler(ConnectionState paramConnectionState) {
		this.owner = paramConnectionState;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder binder) {
		// Holding the client lock keeps the binder, name, callbacks and state consistent for other
		// code that synchronizes on it. Callbacks run while this lock is held.
		synchronized (this.owner.client.lock) {
			ConnectionState.setBinder(this.owner, binder);
			ConnectionState.setComponentName(this.owner, componentName);
			Iterator localIterator = ConnectionState.getCallbacks(this.owner).iterator();
			for (; ; ) {
				if (!localIterator.hasNext()) {
					// The state changes only after every callback returns, so an exception from a
					// callback leaves the earlier state in place.
					ConnectionState.setState(this.owner, 1);
					return;
				}
				RemoteClient.Callback localCallbacks = (RemoteClient.Callback) localIterator.next();
				localCallbacks.onServiceConnected(componentName, binder);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		synchronized (this.owner.client.lock) {
			ConnectionState.setBinder(this.owner, null);
			ConnectionState.setComponentName(this.owner, componentName);
			Iterator localIterator = ConnectionState.getCallbacks(this.owner).iterator();
			for (; ; ) {
				if (!localIterator.hasNext()) {
					// As on connect, the state changes last, after the binder is cleared and every
					// callback has been told.
					ConnectionState.setState(this.owner, 2);
					return;
				}
				RemoteClient.Callback localCallbacks = (RemoteClient.Callback) localIterator.next();
				localCallbacks.onServiceDisconnected(componentName);
			}
		}
	}
}
