/*
 * Defines a Binder interface that turns a Coordinate into a wrapped object and back, and returns
 * the visible region. Stub receives transactions and dispatches codes 1, 2 and 3 to fromWrapper,
 * toWrapper and getVisibleRegion. Proxy sends the same codes from the caller side. Both sides must
 * agree on each code, on the interface token, and on the int flag of 1 or 0 written before a value
 * that may be null.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ProjectionDelegate extends IInterface {
    Coordinate fromWrapper(ObjectWrapper object) throws RemoteException;

    VisibleRegion getVisibleRegion() throws RemoteException;

    ObjectWrapper toWrapper(Coordinate coordinate) throws RemoteException;

    abstract class Stub extends Binder implements ProjectionDelegate {

        /**
         * A null binder yields null. A binder from the same process returns its local
         * implementation directly. Any other binder is wrapped in a Proxy that marshals each call.
         */
        public static ProjectionDelegate asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IProjectionDelegate");
                return localInterface != null && localInterface instanceof ProjectionDelegate ? (ProjectionDelegate) localInterface : new Proxy(binder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Fails unless the caller wrote the same interface token first, as each Proxy
                    // method does.
                    data.enforceInterface("com.google.android.gms.maps.internal.IProjectionDelegate");
                    Coordinate coordinate = this.fromWrapper(ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The 1 or 0 flag tells the Proxy whether a coordinate follows, so a null
                    // result is sent without calling writeToParcel.
                    if (coordinate != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a reply value rather
                        // than an argument.
                        coordinate.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 2:
                    data.enforceInterface("com.google.android.gms.maps.internal.IProjectionDelegate");
                    Coordinate geoTagCoordinate;
                    // This mirrors Proxy.toWrapper: a nonzero flag means a coordinate was written
                    // after it, and zero passes null to toWrapper.
                    if (0 != data.readInt()) {
                        geoTagCoordinate = CoordinateCreator.readCoordinate(data);
                    } else {
                        geoTagCoordinate = null;
                    }

                    ObjectWrapper wrapper = this.toWrapper(geoTagCoordinate);
                    reply.writeNoException();
                    // A null wrapper goes out as a null binder, which asInterface on the caller
                    // side turns back into null.
                    reply.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    return true;
                case 3:
                    data.enforceInterface("com.google.android.gms.maps.internal.IProjectionDelegate");
                    VisibleRegion region = this.getVisibleRegion();
                    reply.writeNoException();
                    if (region != null) {
                        reply.writeInt(1);
                        region.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // Answering with the descriptor lets callers check which interface the binder
                // implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.maps.internal.IProjectionDelegate");
                    return true;
                default:
                    // Codes this stub does not know fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation that packs arguments into a Parcel, sends them through the
         * remote binder, and unpacks the reply.
         */
        final static class Proxy implements ProjectionDelegate {

            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            public final IBinder asBinder() {
                return this.binder;
            }

            /**
             * The object is sent as its binder, or as a null binder when object is null, and the
             * reply's presence flag decides whether a Coordinate is read back.
             */
            public final Coordinate fromWrapper(ObjectWrapper object) throws RemoteException {
                Coordinate result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.IProjectionDelegate");
                    data.writeStrongBinder(object != null ? object.asBinder() : null);
                    // A flags value of 0 makes this a two-way call that waits for the reply.
                    this.binder.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side reported, and must come before the
                    // result is read because the stub writes its exception status first.
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = CoordinateCreator.readCoordinate(reply);
                    }
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public final VisibleRegion getVisibleRegion() throws RemoteException {
                VisibleRegion result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.IProjectionDelegate");
                    // No arguments follow the token; the reply carries only the presence flag and
                    // the region.
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = VisibleRegionCreator.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public final ObjectWrapper toWrapper(Coordinate coordinate) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ObjectWrapper result;
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.IProjectionDelegate");
                    if (coordinate != null) {
                        data.writeInt(1);
                        // Flags 0 is used because the coordinate is an argument, not a return
                        // value.
                        coordinate.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                    // The reply holds only a binder, which asInterface turns into an
                    // ObjectWrapper, or into null when the stub sent a null binder.
                    result = ObjectWrapper.ObjectWrapperStub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
