/*
 * Fills a navigation list with text rows, each showing an icon at its left chosen by the row's
 * position. The icons and their padding are loaded into static fields the first time an adapter is
 * built and are shared by every later instance. getView recycles rows through a ViewHolder stored
 * as the view tag, so the label lookup and typeface setup run once per inflated row.
 */
package app.core;

import android.support.graphics.drawable.VectorDrawableCompat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvatro.cyfr.R;

public final class NavigationAdapter extends ArrayAdapter<CharSequence> {
    /**
     * Index i holds the icon for list position i, so the order of drawables in the constructor
     * must follow the order of the items.
     */
    private static Drawable[] icons = null;
    private static int iconPadding;
    private LayoutInflater inflater;

    static final class ViewHolder {
        TextView label;

        private ViewHolder() {
        }
    }

    public NavigationAdapter(NavActivity context, int layout, CharSequence[] objects) {
        super(context, R.layout.navigation_item, objects);
        this.inflater = LayoutInflater.from(context);
        // Static, so only the first adapter built pays for loading the ten drawables and the
        // padding.
        if (icons == null) {
            icons = new Drawable[]{VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_chats, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_contacts, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_autores, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_dazzl, null),
                                               VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_dict, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_wishlist, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_offers, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_profile, null),
                                               VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_achieve, null), VectorDrawableCompat.create(MainApplication.getAppResources(), R.xml.ic_settings, null)};
            iconPadding = MainApplication.getAppResources().getDimensionPixelSize(R.dimen.icon_padding);
        }
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View view2;
        // Falls back to the context's inflater when the field is empty.
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(getContext());
        }
        if (view == null) {
            viewHolder = new ViewHolder();
            view2 = this.inflater.inflate(R.layout.navigation_item, null);
            viewHolder.label = (TextView) view2.findViewById(R.id.section);
            viewHolder.label.setTypeface(MainApplication.getProximaRegular());
            view2.setTag(viewHolder);
        } else {
            // A recycled row already carries the ViewHolder attached when it was first inflated.
            viewHolder = (ViewHolder) view.getTag();
            view2 = view;
        }
        viewHolder.label.setText(getItem(i));
        // Positions beyond the ten icons get text only.
        if (icons != null && i < icons.length) {
            viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(icons[i], null, null, null);
            viewHolder.label.setCompoundDrawablePadding(iconPadding);
        }
        return view2;
    }
}
