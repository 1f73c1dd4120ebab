/*
 * Parcelable options for an overlay: a version code, a delegate interface, visibility and z-index.
 * writeToParcel and CREATOR both go through OverlayOptionsCreator, and the package-private
 * constructor rebuilds the delegate from a binder when the options are read back.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class OverlayOptions implements SafeParcelable {
    public static final OverlayOptionsCreator CREATOR = new OverlayOptionsCreator();
    public final int versionCode;
    public boolean visible = true;
    public OverlayDelegate delegate;
    public float zIndex;
    private Object delegateHolder;

    /**
     * Locally built options use version 1, are visible and have no delegate.
     */
    public OverlayOptions() {
        this.versionCode = 1;
    }

    OverlayOptions(int versionCode, IBinder delegate, boolean visible, float zIndex) {
        this.versionCode = versionCode;
        this.delegate = OverlayDelegate.OverlayDelegatorStub.asInterface(delegate);
        // The holder is created only when the binder gave a delegate, and it captures that
        // delegate.
        this.delegateHolder = this.delegate == null? null:new Object() {
            private final OverlayDelegate overlayDelegate;
            {
                this.overlayDelegate = OverlayOptions.this.delegate;
            }
        };
        this.visible = visible;
        this.zIndex = zIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        OverlayOptionsCreator.writeToParcel(this, dest);
    }
}
