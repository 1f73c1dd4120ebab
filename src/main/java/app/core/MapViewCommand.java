/*
 * A lifecycle task of type 0 that passes inflation data to the host's delegate, next to a set of
 * view id resource constants. run reads the "MapOptions" parcelable from the stored arguments,
 * wraps the activity, and calls the delegate's onInflate with the options and the saved state. A
 * RemoteException becomes the unchecked RemoteCallException.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import com.alvatro.cyfr.R;

public final class MapViewCommand implements LifecycleTasks.Task {
	public static final int day_picker_selected_date_layout = R.id.day_picker_selected_date_layout;
	public static final int animator;
	public static final int date_picker_day;
	public static final int date_picker_header;
	public static final int date_picker_month;
	public static final int date_picker_month_and_day;
	public static final int date_picker_year;
	public static final int done;
	private Activity activity;
	private Bundle arguments;
	private DelegateLifecycle.Presenter presenter;
	public static final int month_text_view = R.id.month_text_view;

	static {
		animator = R.id.animator;
		date_picker_day = R.id.date_picker_day;
		date_picker_header = R.id.date_picker_header;
		date_picker_month = R.id.date_picker_month;
		date_picker_month_and_day = R.id.date_picker_month_and_day;
		date_picker_year = R.id.date_picker_year;
		done = R.id.done;
	}
	private Bundle savedState;

	public MapViewCommand() {
	}

	public MapViewCommand(DelegateLifecycle.Presenter presenter, Activity activity, Bundle arguments, Bundle savedState) {
		this.presenter = presenter;
		this.activity = activity;
		this.arguments = arguments;
		this.savedState = savedState;
	}


	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final void run() {
		// arguments must be non-null here. A missing key yields null options, which are passed on
		// unchanged.
		MapOptions mapOptions = arguments.getParcelable("MapOptions");
		try {
			presenter.host.delegate.onInflate(Wrapper.wrap(activity), mapOptions, savedState);
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}
}
