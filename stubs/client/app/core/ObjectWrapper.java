// Stand-in for Google Play services' IObjectWrapper: an object handed across to the map host.
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {
    String DESCRIPTOR = "app.core.ObjectWrapper";

    abstract class ObjectWrapperStub extends Binder implements ObjectWrapper {
        public ObjectWrapperStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ObjectWrapper asInterface(IBinder binder) {
            return binder == null ? null : (ObjectWrapper) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
