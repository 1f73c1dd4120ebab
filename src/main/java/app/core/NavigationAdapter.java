package app.core;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvatro.cyfr.R;

/**
 * Rows show a label with the icon at the same position.
 */
public final class NavigationAdapter extends ArrayAdapter<CharSequence> {
    /**
     * Icons are loaded once per process on first construction and shared by every adapter. Their
     * order must match the item order.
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
        if (icons == null) {
            icons = new Drawable[]{IconLoader.load(AppResources.getAppResources(), R.xml.ic_chats), IconLoader.load(AppResources.getAppResources(), R.xml.ic_contacts), IconLoader.load(AppResources.getAppResources(), R.xml.ic_autores), IconLoader.load(AppResources.getAppResources(), R.xml.ic_dazzl),
                                               IconLoader.load(AppResources.getAppResources(), R.xml.ic_dict), IconLoader.load(AppResources.getAppResources(), R.xml.ic_wishlist), IconLoader.load(AppResources.getAppResources(), R.xml.ic_offers), IconLoader.load(AppResources.getAppResources(), R.xml.ic_profile),
                                               IconLoader.load(AppResources.getAppResources(), R.xml.ic_achieve), IconLoader.load(AppResources.getAppResources(), R.xml.ic_settings)};
            iconPadding = AppResources.getAppResources().getDimensionPixelSize(R.dimen.icon_padding);
        }
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View view2;
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(getContext());
        }
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflating without a parent leaves the row detached, and the list attaches it.
            view2 = this.inflater.inflate(R.layout.navigation_item, null);
            viewHolder.label = (TextView) view2.findViewById(R.id.section);
            viewHolder.label.setTypeface(AppResources.getProximaRegular());
            view2.setTag(viewHolder);
        } else {
            // Recycled rows carry their ViewHolder, so the findViewById lookup runs once per row.
            viewHolder = (ViewHolder) view.getTag();
            view2 = view;
        }
        viewHolder.label.setText(getItem(i));
        // Positions beyond the icon list get text only.
        if (icons != null && i < icons.length) {
            viewHolder.label.setCompoundDrawables(icons[i], null, null, null);
            viewHolder.label.setCompoundDrawablePadding(iconPadding);
        }
        return view2;
    }
}
