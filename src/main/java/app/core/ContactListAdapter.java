/*
 * Feeds a list from one cursor whose rows are section headers, app contacts that have a uid
 * column, or phone contacts without one. newView picks a layout and a ViewHolder for each kind of
 * row and stores the holder in the view's tag; bindView then hands each row to that holder.
 * Tapping a checkable row toggles it, updates the shared selectedUids set and notifies
 * clickListener. Contact holders read the same set when binding, so check marks survive view
 * recycling. Rows without a uid get an invite button that opens a dialog on the hosting
 * ContactActivity.
 */
package app.core;

import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.app.DialogFragment;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvatro.cyfr.ContactActivity;
import com.alvatro.cyfr.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.HashSet;

public final class ContactListAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    /**
     * Uids of checked contacts. onItemClick writes this set and bindView passes it to each holder,
     * so both work on the same instance.
     */
    public HashSet<String> selectedUids = new HashSet<String>();
    private Typeface openSansBold = MainApplication.getOpenSansBold();
    private Typeface openSansRegular = MainApplication.getOpenSansRegular();
    /**
     * Optional; onItemClick calls it after each toggle with the uid and its new checked state.
     */
    public OnContactCheckedListener clickListener;

    public interface OnContactCheckedListener {
        void onContactChecked(String uid, boolean checked);
    }

    /**
     * newView calls setup once per inflated view to cache its child views; bindCursor then runs
     * each time that view is bound to a row.
     */
    public interface ViewHolder {
        void bindCursor(Context context, Cursor cursor, HashSet selectedUids);

        void setup(View view);
    }

    static final class SectionViewHolder implements ViewHolder {
        private TextView titleView;

        private SectionViewHolder() {
        }

        @Override
        public final void setup(View view) {
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.titleView.setTypeface(MainApplication.getProximaSemibold());
        }

        @Override
        public final void bindCursor(Context context, Cursor cursor, HashSet selectedUids) {
            // Section rows carry their title in column 1 rather than in a named column.
            this.titleView.setText(cursor.getString(1));
        }
    }

    static class ContactViewHolder implements ViewHolder {
        protected TextView nameView;
        private ImageView avatarView;
        private View itemView;

        private ContactViewHolder() {
        }

        @Override
        public void setup(View view) {
            this.itemView = view;
            this.nameView = (TextView) view.findViewById(R.id.name);
            this.nameView.setTypeface(MainApplication.getProximaSemibold());
            this.avatarView = (ImageView) view.findViewById(R.id.avatar);
        }

        @Override
        public void bindCursor(Context context, Cursor cursor, HashSet selectedUids) {
            this.nameView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            ((Checkable) this.itemView).setChecked(selectedUids.contains(uid));
            // The avatar loads from a photo URL built from the uid at size 100, showing
            // defaultavatar while loading and profile_defaultavatar on failure; noFade makes it
            // appear at once.
            RequestCreator request = Picasso.with(context).load(Contact.photoUrlFromUid(context, uid, 100));
            request.placeholder(R.drawable.defaultavatar);
            request.error(R.drawable.profile_defaultavatar);
            request.noFade();
            request.into(this.avatarView, null);
        }
    }

    /**
     * Holder for phone contacts without a uid. It replaces bindCursor entirely, so only the name
     * and the invite button are bound, with no check state and no avatar.
     */
    static final class InviteViewHolder extends ContactViewHolder {
        private TextView inviteButton;

        private InviteViewHolder() {
            super();
        }

        @Override
        public final void setup(View view) {
            super.setup(view);
            this.inviteButton = (TextView) view.findViewById(R.id.invite_button);
            this.inviteButton.setTypeface(MainApplication.getProximaBold());
        }

        @Override
        public final void bindCursor(final Context context, Cursor cursor, HashSet selectedUids) {
            this.nameView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            // The phone contact's URI is the Contacts content URI with the row's _id appended, so
            // _id 42 ends in /42; the click listener captures it.
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(cursor.getColumnIndex("_id")));
            this.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    DialogFragment dialog = InviteDialogFragment.create(contactUri);
                    // The context must be a ContactActivity, because the cast fails for any other
                    // host.
                    ContactActivity activity = (ContactActivity) context;
                    activity.dismissTutorialDialog();
                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                    // The dialog is shown only when a fragment manager is returned; otherwise the
                    // click just dismisses the tutorial.
                    if (supportFragmentManager != null) {
                        dialog.show(supportFragmentManager.beginTransaction(), "dialog");
                    }
                }
            });
        }
    }

    public ContactListAdapter(ContactActivity contactActivity, HashMap contactsByUsername, Cursor cursor) {
        // With autoRequery false, content changes do not trigger a requery, so the caller must
        // supply a new cursor to refresh the list.
        super(contactActivity, cursor, false);
        this.mInflater = LayoutInflater.from(contactActivity);
    }

    @Override
    public final int getViewTypeCount() {
        // Matches the three kinds that getItemViewType returns, 0 to 2, so the list recycles each
        // kind separately.
        return 3;
    }

    // 0: section header, 1: contact with a uid, 2: contact without a uid
    @Override
    public final int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (SectionCursor.isSectionCursor(cursor)) {
            return 0;
        }
        // A contact counts as non-app only when the uid column is missing altogether, since
        // getColumnIndex returns -1 for an absent column; a null uid still gives kind 1.
        return cursor.getColumnIndex("uid") < 0 ? 2 : 1;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Views that are not Checkable are ignored, so no listener call is made for them.
        if (view instanceof Checkable) {
            Checkable checkable = (Checkable) view;
            checkable.toggle();
            boolean isChecked = checkable.isChecked();
            // getItem moves the cursor to the tapped position before the uid is read.
            Cursor cursor = (Cursor) getItem(position);
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            // Because selectedUids is a set, adding a uid twice keeps one entry and removing an
            // absent uid does nothing.
            if (isChecked) {
                this.selectedUids.add(uid);
            } else {
                this.selectedUids.remove(uid);
            }
            if (this.clickListener != null) {
                this.clickListener.onContactChecked(uid, checkable.isChecked());
            }
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        int layoutId;
        ViewHolder holder;
        // Repeats getItemViewType's classification inline, on the cursor CursorAdapter has already
        // moved to this row.
        switch (SectionCursor.isSectionCursor(cursor) ? 0 : cursor.getColumnIndex("uid") < 0 ? 2 : 1) {
            case 0:
                layoutId = R.layout.contact_section;
                holder = new SectionViewHolder();
                break;
            case 1:
                layoutId = R.layout.contact_item_cyfr;
                holder = new ContactViewHolder();
                break;
            default:
                layoutId = R.layout.contact_item_noncyfr;
                holder = new InviteViewHolder();
                break;
        }
        // Inflated without a parent, so layout params on the XML root are not applied. The holder
        // goes into the tag for bindView to retrieve.
        View view = this.mInflater.inflate(layoutId, null);
        holder.setup(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // Views without a holder tag stay unbound. The view's own context is passed instead of the
        // context argument.
        if (view.getTag() != null) {
            ((ViewHolder) view.getTag()).bindCursor(view.getContext(), cursor, this.selectedUids);
        }
    }
}
