/*
 * ArrayAdapter of strings that shows each item in the account TextView of the autocomplete_item
 * layout, using the app's regular typeface. A row is inflated, and its holder stored as the view
 * tag, only when no convertView is given. A recycled row reads the holder back from the tag and
 * only has its text replaced.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvatro.cyfr.R;

import java.util.ArrayList;

public final class AutocompleteAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;

    public AutocompleteAdapter(Context ctx, int resourceId, ArrayList<String>items) {
        super(ctx, R.layout.autocomplete_item, items);
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        AutocompleteAdapter.ViewHolder holder;
        View v = convertView;
        if(v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.autocomplete_item, null);
            holder.textView = (TextView)v.findViewById(R.id.account);
            // The typeface is set once at inflation; recycled rows keep it.
            holder.textView.setTypeface(MainApplication.getProximaRegular());
            v.setTag(holder);
        }
        else{
            holder = ((ViewHolder)v.getTag());
        }

        String item = this.getItem(position);
        holder.textView.setText(item);
        return v;
    }

    static final class ViewHolder {
        TextView textView;

        private ViewHolder() {
            super();
        }

    }

}
