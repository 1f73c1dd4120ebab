/*
 * Reads the last known location from a bound location service. The constructor stores the service
 * holder and gets a ContentResolver from the host context by reflection. getLastLocation checks
 * the connection, calls the remote interface and turns a RemoteException into
 * IllegalStateException.
 */
package app.core;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.os.RemoteException;

import java.util.HashMap;

public final class LastLocationProvider {
  private static final byte[] encodedBytes = {110, -80, -105, 52, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
          52, 7, 14, -7, 27, 4};
  final LocationService<LocationServiceApi> service;
  HashMap cache = new HashMap();
  private ContentProviderClient provider = null;
  private boolean busy = false;
  private final ContentResolver resolver;
  /**
   * Listener whose onLocationChanged does nothing with the updates it receives.
   */
  static final class NoOpLocationListener extends LocationListenerBase.LocationListenerStub {
    @Override
    public final void onLocationChanged(Location location) {
    }
  }

  // Decodes a string from encodedBytes.
  private static String decodeString(int offset) {
    int index = offset + 4;
    int current = 97;
    byte[] encodedString = encodedBytes;
    int position = 0;
    byte[] decoded = new byte[23];
    while(true) {
      index++;
      decoded[position] = ((byte)current);
      if(position == 22) {
        return new String(decoded, 0);
      }

      byte delta = encodedString[index];
      position++;
      current = delta + current - 8;
    }
  }
  public LastLocationProvider(Context hostContext, LocationService serviceProvider) {
    super();
    try {
      this.service = serviceProvider;
      ContentResolver contentResolver;
      try {
        // Loads the class named by decodeString(-1) and calls its getContentResolver on
        // hostContext; the catch rethrows the cause of the reflective failure.
        contentResolver = (ContentResolver) Class.forName(decodeString(-1)).getMethod("getContentResolver")
                .invoke(hostContext);
      }
      catch(Throwable e) {
        throw e.getCause();
      }
      this.resolver = contentResolver;
    }
    catch(Throwable thrown) {
      // Rethrows the original failure unchanged, so the final resolver field is either set or the
      // object is never built.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * The connection is checked before getService is called, so an unconnected service fails there
   * rather than in the remote call.
   */
  public Location getLastLocation() {
    ServiceConnector.checkConnected(this.service.connection);
    try {
      return ((LocationServiceApi)ServiceConnector.getService(this.service.connection)).getLastLocation();
    }
    catch(RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
