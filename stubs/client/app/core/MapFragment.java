// Stand-in for Google Play services' SupportMapFragment: runs its lifecycle through the deferred tasks
// (MapViewCommand, MapCreateCommand, MapCreateViewCommand, DatePickerUtils) on a MapHost.
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final DelegateLifecycle.Presenter presenter = new DelegateLifecycle.Presenter(this);
    private GeoMap map;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // SupportMapFragment builds its map options from the XML attributes here; this stub
        // ignores attrs and passes an empty Bundle.
        presenter.run(new MapViewCommand(presenter, activity, new Bundle(), savedInstanceState));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.run(new MapCreateCommand(presenter, savedInstanceState));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        presenter.run(new MapCreateViewCommand(presenter, layout, inflater, container, savedInstanceState));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.run(new DatePickerUtils(presenter));
    }

    /** Null until the map's view exists. */
    public final GeoMap getMap() {
        try {
            GeoMap.Delegate delegate = presenter.host == null ? null : presenter.host.delegate.getMap();
            if (delegate != null && map == null) {
                map = new GeoMap(delegate);
            }
            return delegate == null ? null : map;
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }
}
