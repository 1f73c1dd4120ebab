/*
 * Lists the dictionary meanings for a translation span's text, plus a footer row meaning "no
 * translation", with a checkmark on the current choice. onCreate reads the "translation" argument,
 * which onCreateView and onCreateLoader both need. onResume starts the loader, and the first
 * finished load creates the adapter seeded with the stored translation. A tap updates the
 * adapter's selection and the footer's check by hand. It also reports the choice with the span's
 * start to the target KeyboardFragment's meaningListener.
 */
package app.core;

import android.support.v4.widget.CursorAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.DictionaryItem;

public final class MeaningFragment extends ListFragment implements
          LoaderManager.LoaderCallbacks {

	public final class MeaningAdapter extends CursorAdapter {
		private MeaningFragment fragment;
		/**
		 * The meaning text that gets the checkmark; every row compares its own text against it
		 * when bound.
		 */
		String                  selectedMeaning = null;
		private LayoutInflater  inflater;

		public MeaningAdapter(Context context, Cursor c) {
			super(context, c, false);
			fragment = MeaningFragment.this;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();

			View view = inflater.inflate(R.layout.meaning_list_item, null);
			holder.label = (TextView) view.findViewById(R.id.substitute);
			holder.label.setCompoundDrawablePadding(fragment.getActivity()
					.getResources().getDimensionPixelSize(R.dimen.check_padding));
			view.setTag(holder);
			return view;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Column 1 is "expanded", the second column of the projection in onCreateLoader.
			String meaning = cursor.getString(1);
			holder.label.setText(meaning);
			// With no selection yet, the first row is checked; rows are sorted by used_count DESC,
			// so that is the most used meaning. For example, null and rows "a","b" make "a"
			// checked.
			if (selectedMeaning == null && cursor.getPosition() == 0)
				selectedMeaning = meaning;
			fragment.updateCheckmark(holder.label, meaning, selectedMeaning);
		}

		/**
		 * Caches the label so bindView avoids a findViewById on each bind.
		 */
		final class ViewHolder {
			private MeaningAdapter adapter = MeaningAdapter.this;
			TextView         label;

			private ViewHolder() {}
		}
	}

	/**
	 * Left padding for a row without the check drawable; checkPadding is the padding used with it.
	 */
	private int noCheckPadding;

	private TranslationSpan translation;
	private TextView    noTranslateView;
	private int         checkPadding;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		translation = getArguments().getParcelable("translation");
	}

	@Override
	public final void onResume() {
		super.onResume();
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {

		// A position past the loaded meanings is the "no translation" footer
		String selection = Card.Translation.NONE;
		// The footer sits after the adapter's rows. With 3 meanings, positions 0 to 2 are rows and
		// position 3 is the footer, which keeps NONE.
		if (position < getListAdapter().getCount()) {
			Cursor cursor = (Cursor) getListAdapter().getItem(position);
			selection = cursor
					.getString(1);
			((ServiceBoundActivity) getActivity()).getMixPanel().track("Definition Changed",null);

		}

		if (getListAdapter() != null) {
			if (getTargetFragment() != null) {
				KeyboardFragment keyboard = (KeyboardFragment) this
						.getTargetFragment();

				int wordId = translation.range.start;
				if (keyboard.meaningListener != null) {
					keyboard.meaningListener.onMeaningSelected(wordId, selection);
				}
			}
			((MeaningAdapter) getListAdapter()).selectedMeaning = selection;
			((MeaningAdapter) getListAdapter()).notifyDataSetChanged();
			// The footer is not part of the adapter, so notifyDataSetChanged does not redraw it.
			// It is checked only when the selection is NONE.
			updateCheckmark(noTranslateView, selection, Card.Translation.NONE);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		checkPadding = getResources().getDimensionPixelSize(R.dimen.check_padding);
		noCheckPadding = getResources().getDimensionPixelSize(R.dimen.no_check_padding);
		ListView list = (ListView) root.findViewById(android.R.id.list);

		View noTranslateItem = inflater.inflate(R.layout.meaning_list_item, null);

		noTranslateView = (TextView) noTranslateItem.findViewById(R.id.substitute);
		noTranslateView.setText(R.string.no_translate);
		noTranslateView.setTypeface(Typeface.create(noTranslateView.getTypeface(), 
                Typeface.BOLD));
		noTranslateView.setCompoundDrawablePadding(checkPadding);
		// The footer starts checked only if the stored translation equals NONE.
		updateCheckmark(noTranslateView, translation.translation, Card.Translation.NONE);
		// Added here, before onLoadFinished sets the adapter.
		list.addFooterView(noTranslateItem);
		list.setDivider(getResources().getDrawable(R.drawable.meaning_div));
		list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.meaning_div));
		return root;
	}

	@Override
	public final void onLoadFinished(Loader l, Object data) {
		Cursor cursor = (Cursor) data;
		// The first load builds the adapter with the stored translation. Later loads only swap the
		// cursor, which keeps the current selection.
		if (getListAdapter() == null) {
			MeaningAdapter meaningAdapter = new MeaningAdapter(getActivity(), cursor);
			meaningAdapter.selectedMeaning = translation.translation;
			setListAdapter(meaningAdapter);
		} else
			((CursorAdapter) getListAdapter()).swapCursor(cursor);
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {

		// This selects rows whose short column matches the span's text, most used first.
		return new CursorLoader(getActivity(), DictionaryItem.CONTENT_URI, new String[] {
				"_id", "expanded" }, "short = ?",
				new String[] { translation.range.text}, "used_count DESC");
	}

	@Override
	public final void onLoaderReset(Loader l) {
		((CursorAdapter) getListAdapter()).swapCursor(null);
	}

	private void updateCheckmark(TextView subView, String meaning, String selItem) {
		// The test is selItem.equals(meaning), so a null meaning counts as no match and gets the
		// unchecked padding.
		if (selItem.equals(meaning)) {
			subView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.choice_check, 0, 0, 0);
			subView.setPadding(checkPadding, 0, 0, 0);
		} else {
			subView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			subView.setPadding(noCheckPadding, 0, 0, 0);
		}
	}
}
