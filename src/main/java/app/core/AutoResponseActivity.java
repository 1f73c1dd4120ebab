/*
 * Lets the user edit an auto-response text. A custom action bar has done and cancel buttons, and
 * the list below shows past responses, newest first. Done saves the field's text and cancel clears
 * it. Both store the text with User.setAutoResponse, record non-empty text with a UTC timestamp in
 * the AutoResponse content provider, and send a User.update built from a Contact.UserBuilder.
 * Tapping a past response copies it into the field. The activity listens on the event bus between
 * onStart and onStop, and a Contact event shows a result toast and closes the screen.
 */
package app.core;

import android.support.v4.widget.CursorAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import com.squareup.otto.Subscribe;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.AutoResponse;
import com.alvatro.cyfr.models.User;

public class AutoResponseActivity extends NavActivity implements
		AdapterView.OnItemClickListener {

	private static final byte[] ENCODED_BYTES = {75, -59, -53, -50, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
			-17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

	private EditText responseField;
	private ListView responseList;
	private AutoResponseLoaderCallbacks loaderCallbacks = new AutoResponseLoaderCallbacks();
	private AutoResponseAdapter adapter;
	private View.OnClickListener clickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AutoResponseActivity activity = this;
		
		// The inflater comes from the action bar's themed context, so the custom view is styled
		// for the action bar rather than for the activity.
		Context themedContext = getSupportActionBar().getThemedContext();
		Object inflaterService;
		try {
			// Builds a class name from ENCODED_BYTES and calls getSystemService on it through reflection
			byte[] decoded = new byte[23];
			int value = 97;
			int index = 3;
			int position = 0;
			while (true) {
				index++;
				decoded[position] = (byte) value;
				if (++position == 23) {
					break;
				}
				value = value - ENCODED_BYTES[index] - 8;
			}
			inflaterService = Class.forName(new String(decoded, 0)).getMethod("getSystemService", String.class)
					.invoke(themedContext, Context.LAYOUT_INFLATER_SERVICE);
		} catch (Throwable e) {
			// For an InvocationTargetException the cause is the exception thrown inside
			// getSystemService, and it is rethrown unwrapped.
			throw rethrow(e.getCause());
		}
		LayoutInflater inflater = (LayoutInflater) inflaterService;
		clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.actionbar_done:
						getMixPanel().track("Auto Response Set", null);
						
						// Only non-empty text is added to the history table, so saving an empty
						// field changes the stored response but adds no row.
						String lastResponse = responseField.getText().toString();
						User.setAutoResponse(responseField.getText().toString());
						if(!"".equals(lastResponse)) {
							ContentValues values = new ContentValues();
							values.put("response", responseField.getText().toString());
							values.put("timestamp", new UtcTime(activity, Time.TIMEZONE_UTC).toMillis(false));
							getContentResolver().insert(AutoResponse.CONTENT_URI, values);
						}
						
						Contact.UserBuilder builder = new Contact.UserBuilder();
						try {
							// The result of a successful send comes back as a Contact event
							// handled by updateProfile; a failure here only shows a toast and
							// leaves the screen open.
							send(User.update(builder.build()));
						} catch (Exception e) {
							Toast.makeText(activity, "Unable to set at this time", Toast.LENGTH_LONG).show();
						}
						
						break;
					case R.id.actionbar_cancel:
						getMixPanel().track("Auto Response Cleared", null);
						
						// The field is cleared first, so lastResp is empty and the history insert
						// below is not taken; only the empty response is stored and sent.
						responseField.setText("");
						String lastResp = responseField.getText().toString();
						User.setAutoResponse(responseField.getText().toString());
						if(!"".equals(lastResp)) {
							ContentValues values = new ContentValues();
							values.put("response", responseField.getText().toString());
							values.put("timestamp", new UtcTime(activity, Time.TIMEZONE_UTC).toMillis(false));
							getContentResolver().insert(AutoResponse.CONTENT_URI, values);
						}
						
						Contact.UserBuilder b = new Contact.UserBuilder();
						try {
							send(User.update(b.build()));
						} catch (Exception e) {
							Toast.makeText(activity, "Unable to set at this time", Toast.LENGTH_LONG).show();
						}
						
						break;
				}
			}
		};
		View actionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		
		actionBarView.findViewById(R.id.actionbar_done).setOnClickListener(clickListener);
		actionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(clickListener);
		
		// The mask names custom, home and title, but the options set only custom, so the home icon
		// and title are hidden and only the done/cancel view shows.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		setContentView(R.layout.auto_response_activity);
		responseList = (ListView) findViewById(android.R.id.list);
		responseField = (EditText) findViewById(R.id.custom);
		responseField.setText(User.getAutoResponse());
		getMixPanel().track("Auto Response Accessed", null);
		responseList.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// initLoader reuses an existing loader with id 0, so later resumes deliver the current
		// cursor again instead of restarting the query.
		getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means updateProfile receives events only
		// while the activity is started.
		MainApplication.eventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MainApplication.eventBus.unregister(this);
	}
	
	@Override
	public final String getNavTitle() {
		return "Auto-Response";
	}

	/**
	 * Lets the anonymous Runnable and the loader callbacks refer to the activity as a Context.
	 */
	final AutoResponseActivity activity = this;
	
	@Subscribe
	public void updateProfile(final Contact contact) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null mAutoRespond on the returned contact means the response was removed; any
				// other value is treated as a successful set.
				int toastMessage = (contact.values.mAutoRespond == null ? R.string.removed_autorespond : R.string.successful_autorespond);
				Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AutoResponseAdapter adapter = (AutoResponseAdapter) this.responseList.getAdapter();
		// CursorAdapter.getItem returns the cursor moved to that row, and column 1 is response
		// under the loader's projection.
		Cursor item = (Cursor) adapter.getItem(position);
		if(item != null) {
			this.responseField.setText(item.getString(1));
		}
	}

	// Throws the given throwable without wrapping it, even when it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final class AutoResponseAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public AutoResponseAdapter(AutoResponseActivity activity, Cursor cursor) {
			// The false argument turns off automatic requery; new data arrives through the loader
			// and swapCursor instead.
			super(activity, cursor, false);
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ResponseViewHolder h = new ResponseViewHolder();
			View v = inflater.inflate(R.layout.auto_res_item, null);
			h.text = (TextView) v.findViewById(R.id.response);
			v.setTag(h);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ResponseViewHolder h = (ResponseViewHolder) view.getTag();
			// Column 1 is the response text, matching the projection {_id, response} built in
			// onCreateLoader.
			h.text.setText(cursor.getString(1));
		}

		/**
		 * Caches the row's TextView in the view tag so bindView avoids a findViewById for each
		 * row.
		 */
		static final class ResponseViewHolder {
			TextView text;
		}
	}

	public final class AutoResponseLoaderCallbacks implements
			LoaderManager.LoaderCallbacks {

		@Override
		public void onLoadFinished(Loader l, Object cursor) {
			Cursor rs = (Cursor) cursor;
			// The first load creates the adapter, and later loads swap in the new cursor;
			// swapCursor leaves closing the old cursor to the loader.
			if(responseList.getAdapter() == null) {
				adapter = new AutoResponseAdapter(activity, rs);
				responseList.setAdapter(adapter);
			} else {
				AutoResponseAdapter adapter = (AutoResponseAdapter) responseList.getAdapter();
				adapter.swapCursor(rs);
			}
		}

		@Override
		public Loader onCreateLoader(int id, Bundle bundle) {
			// The column order matters: bindView and onItemClick read index 1 as the response
			// text, and CursorAdapter needs the _id column.
			String[] projection = {"_id", "response"};
			return new CursorLoader(activity, AutoResponse.CONTENT_URI, projection, null, null, 
					"timestamp DESC");
		}

		/**
		 * Detaches the cursor when the loader is reset, so the list no longer reads a cursor the
		 * loader is about to close.
		 */
		@Override
		public void onLoaderReset(Loader l) {
			((AutoResponseAdapter) responseList.getAdapter()).swapCursor(null);
		}
	}
}
