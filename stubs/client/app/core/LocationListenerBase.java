// Stand-in for Google Play services' ILocationListener.
package app.core;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface LocationListenerBase extends IInterface {
    void onLocationChanged(Location location);

    /**
     * Unlike an AIDL-generated Stub, this attaches no descriptor and has no onTransact, so
     * queryLocalInterface gives null and transactions never reach onLocationChanged.
     */
    abstract class LocationListenerStub extends Binder implements LocationListenerBase {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
