// Stand-in for Google Play services' ITileProvider (only what TileOverlayOptions' copy uses).
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OverlayDelegate extends IInterface {
    String DESCRIPTOR = "app.core.OverlayDelegate";

    Tile getTile(int x, int y, int zoom) throws RemoteException;

    abstract class OverlayDelegatorStub extends Binder implements OverlayDelegate {
        /**
         * Unlike an AIDL-generated asInterface, which wraps a binder with no local interface in a
         * proxy, this gives null for it.
         */
        public static OverlayDelegate asInterface(IBinder binder) {
            return binder == null ? null : (OverlayDelegate) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
