/*
 * Binds a list of conversations to list rows and picks one of five row layouts for each item from
 * its member count, so a group row can show up to four avatars and an overflow count.
 * getItemViewType and getViewTypeCount report the same variant numbers that getView uses to choose
 * a layout, so the list only hands back a recycled row whose layout matches. getView inflates a
 * row once, caches its child views in a ViewHolder stored as the view tag, and on every call
 * rebinds the avatars, name, message preview and timestamp. Avatar images load asynchronously
 * through Picasso, with a default avatar as placeholder and fallback.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.Conversation;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DateFormat;
import java.util.ArrayList;

public final class ConversationListAdapter extends ArrayAdapter<Conversation> {

    private String username = User.getUsername();
    private LayoutInflater inflater;
    private Typeface timestampTypeface;
    private Typeface nameTypeface;
    private Typeface messageTypeface;

    /**
     * Caches a row's child views so rebinding skips findViewById. avatar2 to avatar4 and countView
     * stay null when the inflated layout has no such id, and the binding code checks for that.
     */
    static final class ViewHolder {
        TextView nameView;
        TextView messageView;
        TextView timestampView;
        ImageView avatar1;
        ImageView avatar2;
        ImageView avatar3;
        ImageView avatar4;
        TextView countView;

        private ViewHolder() {}
    }

    public ConversationListAdapter(Context context, ArrayList<Conversation> conversations) {
        // The -1 layout id is never read, because getView is overridden and always inflates its
        // own layouts.
        super(context, -1, conversations);
        inflater = LayoutInflater.from(context);
        // Typefaces are fetched once per adapter. They are applied only when a row is first
        // inflated, and a recycled row keeps them.
        timestampTypeface = MainApplication.getOpenSansBold();
        messageTypeface = MainApplication.getOpenSansRegular();
        nameTypeface = MainApplication.getProximaSemibold();
    }

    @Override
    public final int getItemViewType(int position) {
        Conversation item = getItem(position);
        return getLayoutVariant(item);
    }

    // Non-chat conversations with more than one member get a row layout sized to the member count (up to 4).
    private static int getLayoutVariant(Conversation item) {
        // A null item or a null member array counts as zero members and gives variant 0. Example:
        // a non-chat item with 3 members gives min(2, 4) = 2 and uses conversation_list_item3, and
        // one with 10 members is capped at 4.
        if (item != null) {
            String[] members = {};
            if (item.getMembers() != null) {
                members = item.getMembers();
            }
            if (!"chat".equals(item.getType()) && members.length > 1) {
                return Math.min(members.length - 1, 4);
            }
        }
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        // This must cover every value getLayoutVariant can return, which is 0 through 4.
        return 5;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A fresh row is built only here. A recycled convertView already carries a holder tag and
        // a layout that matches this position's view type.
        if (view == null) {
            Conversation item = getItem(position);
            ViewHolder holder = new ViewHolder();
            int layoutResId;
            switch(getLayoutVariant(item)) {
                case 1:
                    layoutResId = R.layout.conversation_list_item2;
                    break;
                case 2:
                    layoutResId = R.layout.conversation_list_item3;
                    break;
                case 3:
                    layoutResId = R.layout.conversation_list_item4;
                    break;
                case 4:
                    layoutResId = R.layout.conversation_list_item_more;
                    break;
                default:
                    layoutResId = R.layout.conversation_list_item;
            }
            view = inflater.inflate(layoutResId, parent, false);
            holder.avatar1 = (ImageView)view.findViewById(R.id.avatar);
            holder.avatar2 = (ImageView)view.findViewById(R.id.avatar2);
            holder.avatar3 = (ImageView)view.findViewById(R.id.avatar3);
            holder.avatar4 = (ImageView)view.findViewById(R.id.avatar4);
            holder.countView = (TextView)view.findViewById(R.id.count);
            holder.nameView = (TextView)view.findViewById(R.id.name);
            holder.messageView = (TextView)view.findViewById(R.id.msg);
            holder.timestampView = (TextView)view.findViewById(R.id.timestamp);
            // countView is null for any layout without a count id.
            if (holder.countView != null) {
                holder.countView.setTypeface(nameTypeface);
            }
            holder.nameView.setTypeface(nameTypeface);
            holder.messageView.setTypeface(messageTypeface);
            holder.timestampView.setTypeface(timestampTypeface);
            view.setTag(holder);
        }

        Conversation item = getItem(position);
        if (item != null) {
            ViewHolder holder = (ViewHolder)view.getTag();
            try {
                String[] members = item.getMembers();
                // A non-group row shows one avatar for the conversation's uid. A group row fills
                // each avatar slot its layout has from the member array, in order.
                boolean isGroup = "groupchat".equals(item.getType());
                if (!isGroup) {
                    loadAvatar(holder.avatar1, item.getUid());
                } else if (members != null && members.length > 0) {
                    if (holder.avatar1 != null) {
                        loadAvatar(holder.avatar1, members[0]);
                    }
                    if (holder.avatar2 != null) {
                        loadAvatar(holder.avatar2, members[1]);
                    }
                    if (holder.avatar3 != null) {
                        loadAvatar(holder.avatar3, members[2]);
                    }
                    if (holder.avatar4 != null) {
                        loadAvatar(holder.avatar4, members[3]);
                    }
                    if (holder.countView != null) {
                        // Counts the members beyond the four shown: 7 members give "+3", and 14 or
                        // more members (cnt above 9) give just "+".
                        int cnt = members.length - 4;
                        if (cnt > 9) {
                            holder.countView.setText("+");
                        } else {
                            holder.countView.setText("+" + cnt);
                        }
                    }
                } else {
                    // A group with no members, or none known, gets the default avatar.
                    loadAvatar(holder.avatar1, null);
                }

                final String name;
                String title = item.getTitle();

                // A one-to-one row uses the local contact's display name when one exists. Groups
                // and uids with no contact fall back to the conversation title.
                if (!isGroup && ContactResolver.hasContact(item.getUid())) {
                    name = ContactResolver.getContact(item.getUid()).getDisplayName();
                } else {
                    name = title;
                }

                holder.nameView.setText(name);

                if (item.getText() != null) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(item.getText());
                    // The message view's current text size is truncated to whole pixels and passed
                    // to the formatter.
                    int textSize = (int)holder.messageView.getTextSize();
                    holder.messageView.setText(TextFormatter.format(builder, textSize));
                } else {
                    holder.messageView.setText(null);
                }

                // Any compound drawables on the timestamp are cleared on every bind.
                holder.timestampView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                Time now = new Time("UTC");
                now.setToNow();
                // toMillis gives the current epoch milliseconds, so the UTC zone does not shift
                // the value. formatSameDayTime then prints only the short time when the timestamp
                // falls on the same day as now, and the short date otherwise.
                long nowMillis = now.toMillis(false);
                holder.timestampView.setText(DateUtils.formatSameDayTime(item.getTimestamp(), nowMillis,
                        DateFormat.SHORT, DateFormat.SHORT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * A null uid loads the bundled default avatar directly, and any other uid loads that uid's
     * photo URL. Both requests are resized to the avatar_size dimension.
     */
    private static void loadAvatar(ImageView view, String uid) {
        final RequestCreator request;
        if (uid != null) {
            request = Picasso.with(MainApplication.getInstance())
                    .load(Contact.photoUrlFromUid(MainApplication.getInstance(), uid, 100))
                    .resizeDimen(R.dimen.avatar_size, R.dimen.avatar_size);
        } else {
            request = Picasso.with(MainApplication.getInstance()).load(R.drawable.defaultavatar)
                    .resizeDimen(R.dimen.avatar_size, R.dimen.avatar_size);
        }
        // The default avatar also shows while loading and when loading fails. noFade puts the
        // image in place without animation, and the null callback means nothing is notified when
        // the load finishes.
        request.placeholder(R.drawable.defaultavatar);
        request.error(R.drawable.defaultavatar);
        request.noFade();
        request.into(view, null);
    }
}
