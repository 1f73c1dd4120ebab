// Stand-in for Google Play services' map-fragment lifecycle delegate: the fragment and the host's map-fragment
// delegate, which the deferred lifecycle tasks drive.
package app.core;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class LifecycleDelegate {
    public final Fragment fragment;
    public final Delegate delegate;

    public LifecycleDelegate(Fragment fragment, Delegate delegate) {
        this.fragment = fragment;
        this.delegate = delegate;
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        try {
            return delegate.onCreateView(inflater, container, savedState);
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }

    public void start() {
        try {
            delegate.onStart();
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }

    public interface Delegate {
        void onInflate(ObjectWrapper activity, MapOptions options, Bundle savedState) throws RemoteException;

        void onCreate(Bundle savedState) throws RemoteException;

        View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) throws RemoteException;

        void onStart() throws RemoteException;

        GeoMap.Delegate getMap() throws RemoteException;
    }
}
