// Stand-in for Google Play services' Marker.
package app.core;

import android.os.RemoteException;

public final class Marker {
    public final Delegate delegate;

    public Marker(Delegate delegate) {
        this.delegate = delegate;
    }

    public final Coordinate getPosition() {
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
