// Stand-in for Google Play services' Marker.
package app.core;

import android.os.RemoteException;

public final class RemoteHandle {
    public final Delegate delegate;

    public RemoteHandle(Delegate delegate) {
        this.delegate = delegate;
    }

    public final Coordinate getItem() {
        try {
            return delegate.getPosition();
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }

    public interface Delegate {
        /** Null clears the text and hides the info window. */
        void setInfoText(String text) throws RemoteException;

        void setPosition(Coordinate position) throws RemoteException;

        void showInfo() throws RemoteException;

        Coordinate getPosition() throws RemoteException;
    }
}
