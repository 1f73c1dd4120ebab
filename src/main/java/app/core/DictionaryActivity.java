/*
 * Shows a searchable, alphabetically indexed list of dictionary entries and lets the user copy an
 * entry's short form or open it for editing. One loader with id 0, driven by
 * DictionaryLoaderCallbacks, queries the entries and builds its filter from the searchQuery field.
 * Editing the search box, collapsing it or closing it updates that field and then restarts the
 * loader. When a load finishes, the callbacks either create the DictionaryCursorAdapter and attach
 * it to the list, or swap the new cursor into the existing adapter. The adapter binds rows from
 * cursor columns 1 to 3 and indexes column 1 by letter for fast scrolling.
 */
package app.core;

import android.support.v4.widget.CursorAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.DictionaryItem;

public class DictionaryActivity extends NavActivity {
	/**
	 * Current filter text, where empty means no filter. onCreateLoader reads it, so it must be set
	 * before restartLoader is called.
	 */
	private String searchQuery = "";
	/**
	 * Built in the constructor so it already exists when onResume first hands it to initLoader.
	 */
	private DictionaryLoaderCallbacks loaderCallbacks;
	private ListView listView;
	/**
	 * Stays null until the first load finishes; onContextItemSelected reads it.
	 */
	private DictionaryCursorAdapter adapter;

	public DictionaryActivity() {
		this.loaderCallbacks = new DictionaryLoaderCallbacks();
	}

	public final String getNavTitle() {
		return "Dictionary";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary_list);
		this.listView = (ListView) findViewById(android.R.id.list);
		// Registering the list makes a long press on a row open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(this.listView);
	}

	public void onResume() {
		super.onResume();
		this.getMixPanel().track("Dictionary Accessed", null);
		// initLoader reuses a live loader with id 0, so coming back to this screen keeps the
		// current cursor and filter instead of querying again.
		getSupportLoaderManager().initLoader(0, null, this.loaderCallbacks);
	}

	@Override
	public void onStart() {
		super.onStart();
		MainApplication.activityTracker.activityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MainApplication.activityTracker.activityStopped(this);
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.alvatro.cyfr.R.menu.dict_list, menu);
		final MenuItem searchMenuItem = menu.findItem(R.id.search);
		// Captured so the anonymous listeners below can write searchQuery and restart the loader.
		final DictionaryActivity activity = this;
		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {
					public final boolean onMenuItemActionCollapse(
							final MenuItem menuItem) {
						// Clearing the query before restartLoader makes the new loader's
						// onCreateLoader select every entry again.
						activity.searchQuery = "";
						activity.getSupportLoaderManager().restartLoader(0, null,
								activity.loaderCallbacks);
						return true;
					}

					public final boolean onMenuItemActionExpand(
							final MenuItem menuItem) {
						return true;
					}
				});
		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public final boolean onQueryTextChange(final String query) {
				// Every keystroke refilters the list by discarding the old loader and creating a
				// new one with the updated query.
				activity.searchQuery = query;
				activity.getSupportLoaderManager().restartLoader(0, null,
						activity.loaderCallbacks);
				return true;
			}

			public final boolean onQueryTextSubmit(final String query) {
				// Submitting only consumes the event, because filtering already happened on each
				// text change.
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			public final boolean onClose() {
				activity.searchQuery = "";
				activity.getSupportLoaderManager().restartLoader(0, null,
						activity.loaderCallbacks);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The add and search actions are hidden while the navigation drawer is open, and always
		// shown when there is no drawer layout.
		menu.findItem(R.id.add_lyngo).setVisible(
				this.drawerLayout == null ? true
						: !this.drawerLayout
								.isDrawerOpen(this.drawerList));
		menu.findItem(R.id.search).setVisible(
				this.drawerLayout == null ? true
						: !this.drawerLayout
								.isDrawerOpen(this.drawerList));
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add_lyngo) {
			getMixPanel().track("Add Lyngo", null);
			startActivity(new Intent(this, LyngoEditActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dictionary_item_menu, menu);
		menu.setHeaderTitle(R.string.chat_options_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.copy:
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				try {
					DictionaryCursorAdapter adapter = this.adapter;
					int position = info.position;
					String shortForm;
					// The position is range-checked against the adapter; an out-of-range row puts
					// a clip with null text on the clipboard. Column 1 of the cursor is the short
					// form.
					if (position >= 0 && position < adapter.getCount()) {
						shortForm = ((Cursor) adapter.getItem(position))
								.getString(1);
					} else {
						shortForm = null;
					}
					ClipData clip = ClipData.newPlainText("lingo",
							shortForm);
					clipboard.setPrimaryClip(clip);
				} catch (Exception e) {
					// Any failure is only printed, and the menu event still counts as handled.
					e.printStackTrace();
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Adapter over the dictionary cursor that inflates and binds rows, opens the editor on a click
	 * and supplies letter sections for fast scrolling.
	 */
	public static final class DictionaryCursorAdapter extends CursorAdapter
			implements AdapterView.OnItemClickListener,
			SectionIndexer


	{
		private static final byte[] ENCODED_CLASS_NAME = { 83, 29, 123, 76, -21,
				2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29,
				-52, -7, -14, 7, -27, -4 };
		/**
		 * Replaced on every swapCursor, because an AlphabetIndexer reads from the cursor it was
		 * built with.
		 */
		private AlphabetIndexer indexer;
		private LayoutInflater inflater;

		public DictionaryCursorAdapter(DictionaryActivity activity,
				Cursor cursor) {
			super(activity, cursor, false);
			// Sections are a space followed by A to Z, matched against column 1. The lookup
			// depends on the loader sorting by short ascending.
			this.indexer = new AlphabetIndexer(cursor, 1,
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			this.inflater = LayoutInflater.from(activity);
		}

		public final int getPositionForSection(int section) {
			return this.indexer.getPositionForSection(section);
		}

		public final int getSectionForPosition(int position) {
			return this.indexer.getSectionForPosition(position);
		}

		public final Object[] getSections() {
			return this.indexer.getSections();
		}

		public final Cursor swapCursor(Cursor cursor) {
			// The indexer is rebuilt before super.swapCursor, so section lookups always follow the
			// cursor the adapter shows.
			this.indexer = new AlphabetIndexer(cursor, 1,
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			return super.swapCursor(cursor);
		}

		public final View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			// The holder caches the three TextViews in the view's tag, so bindView does not search
			// the layout for each row.
			final DictionaryViewHolder holder = new DictionaryViewHolder();
			View view = this.inflater.inflate(R.layout.dictionary_list_item,
					null);
			holder.lingoView = (TextView) view.findViewById(R.id.lingo);
			holder.lingoView.setTypeface(MainApplication.getProximaRegular());
			holder.definitionView = (TextView) view.findViewById(R.id.def);
			holder.definitionView.setTypeface(MainApplication
					.getProximaMedium());
			holder.countView = (TextView) view.findViewById(R.id.count);
			view.setTag(holder);
			return view;
		}

		public final void bindView(View view, Context context, Cursor cursor) {
			DictionaryViewHolder holder = (DictionaryViewHolder) view.getTag();
			// Columns 1, 2 and 3 are short, expanded and count(), in the order of the loader's
			// projection.
			holder.lingoView.setText(cursor.getString(1));
			holder.definitionView.setText(cursor.getString(2));
			holder.countView.setText(cursor.getString(3));
			// The count is hidden when it is exactly "1".
			holder.countView.setVisibility("1".equals(cursor.getString(3)) ? View.GONE
					: View.VISIBLE);
		}

		public final void onItemClick(AdapterView parent, View view, int index,
				long id) {
			try {
				// Reads the short form at the clicked index; it is sent to the editor as the lingo
				// extra with the edit action.
				String lingo = ((Cursor) this.getItem(index)).getString(1);
				if (view.getContext() != null) {
					try {
						((ServiceBoundActivity) view.getContext())
								.getMixPanel()
								.track("Edit Lyngo",
										null);
					} catch (Exception e) {
					}
					Intent intent = new Intent(view.getContext(),
							LyngoEditActivity.class);
					intent.setAction(LyngoEditActivity.ACTION_EDIT);
					intent.putExtra(LyngoEditActivity.EXTRA_LINGO, lingo);
					Context context = view.getContext();
					// startActivity is invoked reflectively on a class whose name is decoded at runtime
					try {
						Object[] args = { intent };
						Class.forName(decodeClassName())
								.getMethod("startActivity", Intent.class)
								.invoke(context, args);
					} catch (Throwable e) {
						// For a failure wrapped by invoke, the exception thrown by the invoked
						// method itself is rethrown.
						throw e.getCause();
					}
				}
			} catch (Throwable thrown) {
				// sneakyThrow lets a checked throwable leave onItemClick, which declares none,
				// without being wrapped.
				throw DictionaryCursorAdapter.<RuntimeException> sneakyThrow(thrown);
			}
		}

		// Decodes the class name stored in ENCODED_CLASS_NAME
		private static String decodeClassName() {
			int index = -1;
			int dataIndex = 3;
			int value = 97;
			byte[] data = ENCODED_CLASS_NAME;
			byte[] decoded = new byte[23];
			while (true) {
				index++;
				dataIndex++;
				decoded[index] = (byte) value;
				if (index == 22) {
					// String(byte[], int) is the hibyte constructor: each char has 0 as its high
					// byte and the byte's low eight bits as its low byte.
					return new String(decoded, 0);
				}
				value = value - data[dataIndex] - 8;
			}
		}

		// Rethrows any throwable without wrapping it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(
				Throwable thrown) throws T {
			throw (T) thrown;
		}

		/**
		 * Holds the row's three TextViews; it is created in newView and read back through the view
		 * tag in bindView.
		 */
		static final class DictionaryViewHolder {
			TextView lingoView;
			TextView definitionView;
			TextView countView;

			private DictionaryViewHolder() {
				super();
			}
		}
	}

	final class DictionaryLoaderCallbacks implements
			LoaderManager.LoaderCallbacks


	{
		private DictionaryActivity activity;

		private DictionaryLoaderCallbacks() {
			super();
			this.activity = DictionaryActivity.this;
		}

		public final void onLoadFinished(Loader l, Object data) {
			Cursor cursor = (Cursor) data;
			// The first finished load creates the adapter and makes it the item click listener.
			// Later loads only swap the cursor, and the loader stays responsible for closing the
			// old one.
			if (this.activity.listView.getAdapter() == null) {
				this.activity.adapter = new DictionaryCursorAdapter(
						this.activity, cursor);
				this.activity.listView.setAdapter(this.activity.adapter);
				this.activity.listView
						.setOnItemClickListener(this.activity.adapter);
			} else {
				((DictionaryCursorAdapter) this.activity.listView.getAdapter())
						.swapCursor(cursor);
			}
		}

		public final Loader onCreateLoader(int id, Bundle bundle) {
			// The order of this projection fixes the column indexes 1 to 3 that the adapter and
			// copy action read.
			String[] COLUMNS = { "_id", "short", "expanded", "count()" };
			String SELECTION = "short like ? OR expanded like ?";
			// An empty query becomes "%", which matches any non-null value. "cat" becomes "%cat%"
			// and is matched against both short and expanded.
			String search = (this.activity.searchQuery
					.length() <= 0) ? "%" : ("%" + this.activity.searchQuery + "%");
			// Sorting by short ascending is what the AlphabetIndexer needs. Entries with the same
			// short form are listed by used_count, highest first.
			return new CursorLoader(this.activity, DictionaryItem.UNIQUE_LINGO,
					COLUMNS, SELECTION,
					new String[] { search, search },
					"short ASC, used_count DESC");
		}

		public final void onLoaderReset(Loader l) {
			((DictionaryCursorAdapter) this.activity.listView.getAdapter())
					.swapCursor(null);
		}
	}
}
