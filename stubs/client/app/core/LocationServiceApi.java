// Stand-in for Google Play services' ILocationService (only the call the app makes).
package app.core;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface LocationServiceApi extends IInterface {
    Location getLastLocation() throws RemoteException;
}
