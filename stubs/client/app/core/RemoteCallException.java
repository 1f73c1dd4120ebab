// Stand-in for Google Play services' RuntimeRemoteException: a remote call's failure, unchecked.
package app.core;

import android.os.RemoteException;

public final class RemoteCallException extends RuntimeException {
    public RemoteCallException(RemoteException e) {
        super(e);
    }
}
