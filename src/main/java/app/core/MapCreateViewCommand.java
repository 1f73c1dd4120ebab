/*
 * A deferred lifecycle task that, when run, fills a FrameLayout with the view the presenter's host
 * creates, passing along the inflater, container and saved state captured at construction. getType
 * reports 2 so this task can be told apart from the others, such as MapCreateCommand with 1. The
 * static constants only copy string resource ids and take no part in running the task.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvatro.cyfr.R;

/**
 * Task type 2: replaces the layout's content with the view the host creates.
 */
public final class MapCreateViewCommand implements LifecycleTasks.Task {
	/**
	 * Constants mirroring string resource ids; they hold no state.
	 */
	public static final int day_of_week_label_typeface;
	public static final int day_picker_description;
	public static final int done_label = R.string.done_label;
	public static final int item_is_selected;
	public static final int sans_serif;
	public static final int select_day;
	public static final int select_year;
	public static final int year_picker_description;
	private Bundle savedState;
	private ViewGroup container;
	private LayoutInflater inflater;
	private FrameLayout layout;
	private DelegateLifecycle.Presenter presenter;

	static {
		day_of_week_label_typeface = R.string.day_of_week_label_typeface;
		day_picker_description = R.string.day_picker_description;
		item_is_selected = R.string.item_is_selected;
		sans_serif = R.string.sans_serif;
		select_day = R.string.select_day;
		select_year = R.string.select_year;
		year_picker_description = R.string.year_picker_description;
	}

	/**
	 * With this constructor every field stays null, so run() needs an instance built with the
	 * five-argument constructor.
	 */
	public MapCreateViewCommand() {
	}

	public MapCreateViewCommand(DelegateLifecycle.Presenter presenter, FrameLayout layout, LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		this.presenter = presenter;
		this.layout = layout;
		this.inflater = inflater;
		this.container = container;
		this.savedState = savedState;
	}

	@Override
	public final int getType() {
		// MapCreateCommand reports 1 for the onCreate step; this view step reports 2.
		return 2;
	}

	@Override
	public final void run() {
		// Clearing first keeps a repeated run from stacking a second view in the layout.
		this.layout.removeAllViews();
		// The host receives the saved state exactly as captured, possibly null.
		this.layout.addView(this.presenter.host.createView(this.inflater, this.container, this.savedState));
	}
}
