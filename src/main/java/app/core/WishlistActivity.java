/*
 * Lists wishlist items read from Wishlist.CONTENT_URI through a CursorLoader and lets the user
 * add, edit and delete them. Each load clears the shared items list, refills it from the cursor
 * and sets a new adapter. A header view appears only while the cursor is empty, and one cached
 * footer row takes the name of a new item. Tapping a row or entering a new name opens
 * WishlistDetailsActivity with the item, while a row's delete button runs Wishlist.DeleteTask;
 * analytics events are tracked for each action.
 */
package app.core;

import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.Wishlist;

import java.util.ArrayList;

public class WishlistActivity extends NavActivity {

    /**
     * A byte table consumed from index 4 onward by the loop in createFooterView.
     */
    private static final byte[] ENCODED = {33, 127, 57, -91, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62,
            29, 52, 7, 14, -7, 27, 4};

    private ListView listView;
    private WishlistAdapter adapter;
    private View headerView;
    private WishlistLoaderCallbacks loaderCallbacks = new WishlistLoaderCallbacks();
    /**
     * Shared with every adapter created in onLoadFinished and refilled in place on each load.
     */
    ArrayList<Wishlist> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wishlist_activity);
        // Started on every onCreate, including recreation.
        new Wishlist.FetchTask().execute();

        // Inflated once here; onLoadFinished attaches it only while the list is empty.
        headerView = LayoutInflater.from(this).inflate(R.layout.wishlist_header, null);

        listView = (ListView) findViewById(R.id.list);
        float divider = getResources().getDimension(R.dimen.message_spacing);

        // The dimension is truncated to whole pixels, so 8.75 becomes 8.
        int space = (int) divider;
        listView.setDividerHeight(space);

        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);

        getMixPanel().track("Wishlist Launched", null);
    }

    @Override
    public final String getNavTitle(){
        return "Wishlist";
    }

    /**
     * ArrayAdapter is given the dictionary row layout with the meaning field as its text view, so
     * super.getView inflates or reuses that row.
     */
    final class WishlistAdapter extends ArrayAdapter<Wishlist> {

        private LayoutInflater inflater;
        private View footerView;

        public WishlistAdapter(Context context, ArrayList<Wishlist> items) {
            super(context, R.layout.dictionary_edit_list_item, R.id.dictionary_item_meaning, items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row that is neither null nor a TextView is reused as is; otherwise ArrayAdapter
            // supplies the row, and its text is overwritten with the item name below.
            if (convertView == null || convertView instanceof TextView) {
                convertView = super.getView(position, convertView, parent);
            }
            final EditText meaning = (EditText) convertView.findViewById(R.id.dictionary_item_meaning);
            final ImageView delete = (ImageView) convertView.findViewById(R.id.dictionary_item_delete_meaning);
            Wishlist item = getItem(position);
            meaning.setTypeface(MainApplication.getProximaRegular());
            meaning.setText(item.getName());
            // Not focusable but clickable, so a tap opens the editor rather than typing into the
            // field.
            meaning.setFocusable(false);
            meaning.setClickable(true);
            meaning.setBackgroundDrawable(null);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMixPanel().track("Item Deleted", null);
                    // Deletion runs as an async task; this row is not changed here.
                    new Wishlist.DeleteTask().execute(item);
                }
            });

            View.OnClickListener editClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMixPanel().track("Item Edited", null);
                    Intent intent = new Intent(WishlistActivity.this, WishlistDetailsActivity.class);
                    intent.putExtra("item", item);
                    startActivity(intent);
                }
            };
            meaning.setOnClickListener(editClickListener);
            convertView.setOnClickListener(editClickListener);
            return convertView;
        }

        /**
         * Cached, so every load receives the same footer instance.
         */
        public View createFooterView() {
            if (footerView != null)
                return footerView;

            footerView = inflater.inflate(R.layout.dictionary_edit_list_item, null);
            final EditText meaning = (EditText) footerView.findViewById(R.id.dictionary_item_meaning);
            meaning.setBackgroundResource(R.drawable.white_edittext);
            final ImageView delete = (ImageView) footerView.findViewById(R.id.dictionary_item_delete_meaning);
            delete.setImageResource(R.drawable.check_selector);
            // The check button stays disabled until the TextWatcher below sees non-empty text.
            delete.setEnabled(false);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMixPanel().track("Item Created", null);
                    // The new item only carries the typed name; the field is cleared before the
                    // details screen opens.
                    Wishlist wishlist = new Wishlist();
                    wishlist.setName(meaning.getText().toString());
                    meaning.setText("");
                    Intent intent = new Intent(WishlistActivity.this, WishlistDetailsActivity.class);
                    intent.putExtra("item", wishlist);
                    startActivity(intent);
                }
            });
            Context context = inflater.getContext();
            meaning.setTypeface(MainApplication.getProximaRegular());
            // Obtains the resources reflectively; the class name is decoded from ENCODED.
            Resources resources;
            // Starts from 97, stores each value as a byte and then adds ENCODED[index] − 8, with
            // index running from 4. The 23 stored bytes use 22 table entries, indices 4 to 25. The
            // bytes become a String with a zero high byte per char, the class of that name is
            // loaded, and its no-argument getResources is invoked on the context.
            try {
                int value = 97;
                int index = 4;
                int count = 0;
                byte[] encoded = ENCODED;
                byte[] className = new byte[23];
                while (true) {
                    className[count++] = (byte) value;
                    if (count == 23) {
                        resources = (Resources) Class.forName(new String(className, 0)).getMethod("getResources", null)
                                .invoke(context, null);
                        break;
                    }
                    value = encoded[index] + value - 8;
                    index++;
                }
            } catch (Throwable e) {
                // Rethrows the failure's cause unchecked, so an exception raised inside
                // getResources surfaces as itself.
                throw sneakyThrow(e.getCause());
            }
            meaning.setTextColor(resources.getColor(R.color.white));
            // White with alpha 0xaf, which is about 69% opacity.
            meaning.setHintTextColor(0xafffffff);
            meaning.setHint(R.string.wishlist_add);
            footerView.setBackgroundResource(R.drawable.lyngo_selectedbg);

            meaning.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    delete.setEnabled(s.length() > 0);
                    // Asks the footer to re-measure after each edit.
                    footerView.requestLayout();
                }
            });
            return footerView;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to the erased type T lets a checked throwable pass without a throws clause;
            // the RuntimeException return type lets callers write throw.
            throw (T) thrown;
        }
    }

    final class WishlistLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        private WishlistActivity activity;

        private WishlistLoaderCallbacks() {
            activity = WishlistActivity.this;
        }

        @Override
        public void onLoadFinished(Loader l, Object result) {
            Cursor data = (Cursor) result;
            // The header-count checks keep the header from being added twice or removed when it is
            // absent.
            if (data.getCount() == 0 && activity.listView.getHeaderViewsCount() == 0) {
                activity.listView.addHeaderView(activity.headerView);
            }
            else {
                if (data.getCount() > 0 && activity.listView.getHeaderViewsCount() != 0) {
                    activity.listView.removeHeaderView(headerView);
                }
            }
            // The same list is cleared and refilled from every cursor row on each load; a cursor
            // delivered again is read from its start.
            activity.items.clear();
            // The cursor is rewound before position 0, so moveToNext visits every row from the
            // first.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                Wishlist wishlist = Wishlist.fromCursor(data);
                activity.items.add(wishlist);
            }
            // A fresh adapter wraps the same refilled list. The footer is added before setAdapter,
            // an order older Android ListView releases require.
            activity.adapter = new WishlistAdapter(activity, activity.items);
            if (activity.listView.getFooterViewsCount() == 0) {
                activity.listView.addFooterView(adapter.createFooterView());
            }
            activity.listView.setAdapter(adapter);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle bundle) {
            // Queries the whole URI with no projection, selection or sort order.
            return new CursorLoader(activity, Wishlist.CONTENT_URI, null, null, null, null);
        }

        @Override
        public void onLoaderReset(Loader l) {
            // The list shows nothing until a new load sets an adapter.
            activity.listView.setAdapter(null);
        }
    }
}
