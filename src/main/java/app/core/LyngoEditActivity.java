/*
 * Lets the user add a short form with meanings, or edit the meanings of an existing one, stored as
 * DictionaryItem rows through the content provider. onCreate prefills and locks the short field in
 * edit mode, then starts loader 0, whose query uses the lowercased short text, and onLoadFinished
 * hands each cursor to MeaningAdapter. Deleting a row goes straight to the content resolver;
 * adding saves a DictionaryItem and restarts the loader so the list queries again.
 * DictionaryCache.instance is kept in step: a short form is added on each save and removed when
 * its last meaning is deleted.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.DictionaryItem;

/**
 * Adds a lyngo, or with ACTION_EDIT and EXTRA_LINGO edits the meanings of one short form. Each
 * stored meaning has a delete button, and the footer row adds a meaning.
 */
public class LyngoEditActivity extends ServiceBoundActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only this action together with a non-null EXTRA_LINGO prefills and locks the short field;
     * any other intent opens an empty form for a new short form.
     */
    public static final String ACTION_EDIT = "com.alvatro.cyfr.action.EDIT_LYNGO";
    public static final String EXTRA_LINGO = "lingo";

    private EditText shortField;
    private MeaningAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyngo_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shortField = (EditText) findViewById(R.id.lingo);
        String lingo = getIntent().getStringExtra(EXTRA_LINGO);
        if (ACTION_EDIT.equals(getIntent().getAction()) && lingo != null) {
            shortField.setText(lingo);
            // Locking the field keeps the short text, and so the loader's selection built from it,
            // fixed while meanings are edited.
            shortField.setEnabled(false);
            getSupportActionBar().setTitle(MainApplication.createTitle(lingo));
        }

        ListView listView = (ListView) findViewById(android.R.id.list);
        adapter = new MeaningAdapter(this);
        // The footer is added before setAdapter, the order ListView requires on older platform
        // versions.
        listView.addFooterView(adapter.createFooterView(listView));
        listView.setAdapter(adapter);
        // Loader id 0 is the same id the footer's check button restarts after a save.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection takes the short field's text at the time of the call, lowercased to match
        // how saves store it; in add mode the field is still empty on the first load, so rows
        // appear only after a save restarts the loader with the typed text.
        return new CursorLoader(this, DictionaryItem.CONTENT_URI, new String[]{"_id", "expanded"}, "short = ?",
                new String[]{shortField.getText().toString().toLowerCase()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which stays owned by the loader.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading one the loader is about to
        // close.
        adapter.swapCursor(null);
    }

    final class MeaningAdapter extends CursorAdapter {

        MeaningAdapter(Context context) {
            // No cursor yet and flags 0, so the adapter registers no content observer of its own;
            // new data arrives only through the loader callbacks.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.dictionary_edit_list_item, parent, false);
            // Stored meanings are shown but cannot take focus, so only the footer's field accepts
            // typing.
            view.findViewById(R.id.dictionary_item_meaning).setFocusable(false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The row id is kept as a string because it is passed as the delete's selection
            // argument.
            final String id = cursor.getString(0);
            ((EditText) view.findViewById(R.id.dictionary_item_meaning)).setText(cursor.getString(1));
            view.findViewById(R.id.dictionary_item_delete_meaning).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last meaning gone, the chat stops highlighting the short form.
                    if (getCursor().getCount() == 1 && DictionaryCache.instance != null) {
                        DictionaryCache.instance.remove(shortField.getText().toString());
                    }
                    // The count check above runs before this delete, while the cursor still
                    // includes the row being removed, so a count of 1 means this was the last
                    // meaning.
                    getContentResolver().delete(DictionaryItem.CONTENT_URI, "_id = ?", new String[]{id});
                }
            });
        }

        /** The row that adds a meaning; its check button stays disabled until both texts are there. */
        View createFooterView(ListView parent) {
            // The footer reuses the stored-row layout; its delete button is turned into the add
            // button below.
            View footerView = LayoutInflater.from(LyngoEditActivity.this)
                    .inflate(R.layout.dictionary_edit_list_item, parent, false);
            final EditText meaning = (EditText) footerView.findViewById(R.id.dictionary_item_meaning);
            meaning.setHint(R.string.add_meaning);
            final ImageView check = (ImageView) footerView.findViewById(R.id.dictionary_item_delete_meaning);
            check.setImageResource(R.drawable.check_selector);
            // Starts disabled; the text watcher below is the only place that enables it.
            check.setEnabled(false);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lingo = shortField.getText().toString();
                    DictionaryItem item = new DictionaryItem();
                    // Short and meaning are stored lowercased, while the hash and the cache entry
                    // use the short text as typed.
                    item.setShort(lingo.toLowerCase());
                    item.setExpanded(meaning.getText().toString().toLowerCase());
                    item.setHash(ShortHashUtil.hash(lingo));
                    item.save(LyngoEditActivity.this);
                    // The cache is created on first save if none exists yet, so the add below
                    // always has an instance.
                    if (DictionaryCache.instance == null) {
                        DictionaryCache.instance = new DictionaryCache();
                    }
                    DictionaryCache.instance.add(lingo);
                    // Clearing the meaning fires the watcher, which disables the check button
                    // again.
                    meaning.setText("");
                    // restartLoader, not initLoader, so the query runs again with the current
                    // short text instead of reusing the previous load.
                    getSupportLoaderManager().restartLoader(0, null, LyngoEditActivity.this);
                }
            });
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Example: short "brb" with an empty meaning keeps the button disabled; typing
                    // one character of meaning enables it.
                    check.setEnabled(meaning.length() > 0 && shortField.length() > 0);
                }
            };
            meaning.addTextChangedListener(watcher);
            // One watcher on both fields, so a change to either text recomputes the button state.
            shortField.addTextChangedListener(watcher);
            return footerView;
        }
    }
}
