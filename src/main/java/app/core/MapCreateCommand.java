/*
 * A lifecycle task of type 1 that forwards creation to the host's delegate; it also exposes
 * several layout resource ids as constants. run uses the saved state, or a new Bundle when there
 * is none. It copies the "MapOptions" parcelable from the fragment's arguments if present, then
 * calls the delegate's onCreate. A RemoteException from that call is rethrown as the unchecked
 * RemoteCallException.
 */
package app.core;

import android.os.Bundle;
import android.os.RemoteException;

import com.alvatro.cyfr.R;

public final class MapCreateCommand implements LifecycleTasks.Task {
	public static final int date_picker_dialog;
	public static final int date_picker_done_button = R.layout.date_picker_done_button;
	public static final int date_picker_header_view = R.layout.date_picker_header_view;
	public static final int date_picker_selected_date = R.layout.date_picker_selected_date;
	public static final int date_picker_view_animator = R.layout.date_picker_view_animator;
	public static final int year_label_text_view;

	static {
		date_picker_dialog = R.layout.date_picker_dialog;
		year_label_text_view = R.layout.year_label_text_view;
	}
	private Bundle savedState;
	private DelegateLifecycle.Presenter presenter;

	public MapCreateCommand() {
	}

	public MapCreateCommand(DelegateLifecycle.Presenter presenter, Bundle savedState) {
		this.presenter = presenter;
		this.savedState = savedState;
	}

	@Override
	public final int getType() {
		return 1;
	}

	@Override
	public final void run() {
		LifecycleDelegate host = this.presenter.host;
		Bundle state = this.savedState;
		try {
			// A new Bundle lets the options be added even when no state was saved.
			if (state == null) {
				state = new Bundle();
			}
			Bundle mapOptions = host.fragment.getArguments();
			// The key check keeps the options entry out of the state when the arguments lack it.
			if ((mapOptions != null) && (mapOptions.containsKey("MapOptions"))) {
				BundleUtils.putParcelable(state, "MapOptions", mapOptions.getParcelable("MapOptions"));
			}
			host.delegate.onCreate(state);
			return;
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}
}
