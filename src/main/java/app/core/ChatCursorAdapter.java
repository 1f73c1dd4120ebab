/*
 * Turns chat-message cursor rows into list rows. For each row, computeViewFlags packs the sender,
 * the back-side flag and the timer state into a small flag value. newView uses that value to pick
 * a layout and a holder, and bindView parses the payload again and passes a MessageItem to that
 * holder. Static maps keyed by message id keep timer progress and swipe-open state across view
 * recycling and across adapter instances. A timer starts from StartTimerViewHolder, which records
 * the duration and sets status 2; CountdownTask then ticks on the shared main-thread handler until
 * it sets status 3 and broadcasts.
 */
package app.core;

import android.support.v4.widget.CursorAdapter;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The scroll callbacks only fire if the caller registers this adapter as the list's
 * OnScrollListener.
 */
public final class ChatCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
    /**
     * Shared by every countdown, so all timer ticks run on the UI thread and can be cancelled with
     * removeCallbacks from any holder.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Message id to remaining milliseconds. Entries are set to the full duration on start, lowered
     * on each tick and set to 0 at expiry; 0 stops a rebind from restarting the countdown.
     */
    private static HashMap<Long, Integer> timerRemaining = new HashMap<Long, Integer>(5);
    /**
     * Message ids whose back side is swiped open. The set is static, so the state survives row
     * recycling and list rebuilds.
     */
    private static HashSet<Long> openItemIds = new HashSet<Long>();
    private final static byte[] cipherBytes = {33, 127, 57, -91, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    /**
     * Read once per adapter instance and compared with each row's sender to decide if a message is
     * outgoing.
     */
    private String username = User.getUsername();
    private boolean showAvatar;
    private LayoutInflater inflater;
    /**
     * Starts at 1, so the first PageChangedEvent is posted only once the computed page differs
     * from 1.
     */
    private int lastScrollPage = 1;
    /**
     * Once set by newView, it makes every later view type -1 and every later new view an empty
     * one.
     */
    private boolean listShorterThanScreen = false;

    public ChatCursorAdapter(final Context context, Cursor cursor, boolean showAvatar) {
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        this.showAvatar = showAvatar;
    }

    @Override
    public int getViewTypeCount() {
        // The four flag bits from computeViewFlags give values 0 to 15, so 16 types cover every
        // combination.
        return 16;
    }

    @Override
    public int getItemViewType(int position) {
        if (listShorterThanScreen) {
            // ListView treats type -1 as one that is never recycled, which fits the empty
            // placeholder views.
            return -1;
        }

        return computeViewFlags((Cursor)getItem(position));
    }

    // -1: nothing to draw, use an empty view
    // 1: outgoing
    // 2: back side
    // 4: timer
    // 8: expired timer
    private int computeViewFlags(Cursor cursor) {
        if (listShorterThanScreen) {
            return -1;
        }

        try {
            String from = cursor.getString(cursor.getColumnIndex("chatfrom"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            Card payload = readPayload(cursor);

            // Status 3 is what CountdownTask writes when a countdown reaches zero, so an expired
            // row needs no payload flag.
            boolean hasExpiredTimer = status == 3 ||
                    payload.hasExpiredTimer();
            // Status 2 is written when the start button is pressed. A started timer therefore
            // drops the timer bit and is drawn as a normal message that shows the countdown.
            boolean isTimer = payload.hasTimer() && status != 2;

            // Example: an outgoing message with a back side and an unstarted timer gives 1 | 2 | 4
            // = 7.
            return (username.equals(from) ? 1 : 0) |
                    (payload.hasBackMessage() ? 1 : 0) << 1 |
                    (isTimer ? 1 : 0) << 2 |
                    (hasExpiredTimer ? 1 : 0) << 3;
        } catch (Exception e) {
            // A missing column or unparsable payload JSON makes the row an empty view instead of
            // throwing.
            return -1;
        }
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        Resources resources;
        try {
            // Uses reflection on the context to obtain its Resources. The class name is rebuilt by
            // decodeClassName at each call.
            resources = (Resources) Class.forName(decodeClassName(cipherBytes)).getMethod("getResources").invoke(context);
        } catch (Throwable e) {
            // Rethrows the cause of the reflective failure unchanged, without declaring it.
            throw sneakyThrow(e.getCause());
        }
        // True when the parent's measured height is larger than the display height in pixels. The
        // flag is never reset to false here.
        listShorterThanScreen = resources.getDisplayMetrics().heightPixels < parent.getMeasuredHeight();

        int viewFlags = computeViewFlags(cursor);
        if (viewFlags == -1) {
            // The empty view has no tag, and bindView returns early for untagged views.
            return new View(context);
        }

        boolean isOutgoing = (viewFlags & 1) == 1;
        boolean isTimer = (viewFlags & 4) == 4;
        boolean hasExpiredTimer = (viewFlags & 8) == 8;
        boolean hasBackMessage = (viewFlags & 2) == 2;
        // The sender of a timed message always gets the timer_read layout, and anyone gets it
        // after expiry. Only the receiver sees the start button.
        boolean isTimerRead = hasExpiredTimer || (isTimer && isOutgoing);

        int resourceId = isTimerRead ? R.layout.timer_read :
                (isTimer ? R.layout.timer_message
                        : (hasBackMessage ? (isOutgoing ? R.layout.list_item_left : R.layout.list_item_right) :
                           (isOutgoing ? R.layout.list_item_left_nohidden : R.layout.list_item_right_nohidden)));
        View view = inflater.inflate(resourceId, parent, false);
        // The holder class follows the same order of cases as the layout choice, so each layout is
        // paired with a holder that knows its view ids.
        MessageViewHolder holder = isTimerRead ? new DestructViewHolder(view) :
                (isTimer ? new StartTimerViewHolder(view)
                        : (hasBackMessage ? new BackMessageViewHolder(view) : new FrontMessageViewHolder(view)));
        // Set after construction, so holder constructors cannot use fromMe; only bind can.
        holder.fromMe = isOutgoing;
        view.setTag(holder);
        return view;
    }

    public static Card readPayload(Cursor cursor) throws IOException {
        String payloadJson = cursor.getString(cursor.getColumnIndex("payload"));
        // Throws IOException on malformed JSON. A payload that is not a Card fails at the cast.
        return (Card) MainApplication.getMapper().readValue(payloadJson, ChatMessage.class).getPayload();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view.getTag() == null) {
            // A null tag marks the empty views from newView, which have nothing to bind.
            return;
        }

        String payloadJson = cursor.getString(cursor.getColumnIndex("payload"));

        try {
            Card payload = (Card) MainApplication.getMapper().readValue(payloadJson, ChatMessage.class).getPayload();
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            String from = cursor.getString(cursor.getColumnIndex("chatfrom"));
            String to = cursor.getString(cursor.getColumnIndex("chatto"));

            MessageViewHolder holder = (MessageViewHolder) view.getTag();

            // Only front and back holders set name, so it is null for timer and destruct rows.
            if(holder.name != null) {
                holder.name.setVisibility(showAvatar? View.VISIBLE: View.GONE);
            }

            holder.bind(new MessageItem(id, from, to, payload, status, timestamp));
        } catch (Exception e) {
            // A failed bind is logged and reported, and the recycled view keeps whatever its
            // previous binding left in it.
            e.printStackTrace();
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pages are counted from the end of the list in steps of 25 rows. For example, with 100
        // rows and the first visible row at 60, the page is (100 - 60) / 25 + 1 = 2.
        int page = (totalItemCount - firstVisibleItem) / 25 + 1;
        // An event is posted only on a page change, not on every scroll callback.
        if(lastScrollPage != page) {
            lastScrollPage = page;
            PageChangedEvent event = new PageChangedEvent();
            event.page = page;
            MainApplication.eventBus.post(event);
        }
    }

    public static boolean isItemSelected(View view) {
        // Only views with a message holder are checked. The empty placeholder views report false.
        if (view.getTag() != null && view.getTag() instanceof MessageViewHolder) {
            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            return openItemIds.contains(holder.messageId);
        }

        return false;
    }

    public static void setItemSelected(boolean selected, long id) {
        if (selected) {
            openItemIds.add(id);
        } else {
            openItemIds.remove(id);
        }
    }

    public static final class PageChangedEvent {
        public int page;
    }

    public static final class MessageItem {
        long id;
        String from;
        String to;
        Card payload;
        int status;
        long timestamp;

        /**
         * The int id is widened to long so it matches the keys of the static maps.
         */
        public MessageItem(int id, String from, String to, Card payload, int status, long timestamp) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.payload = payload;
            this.status = status;
            this.timestamp = timestamp;
        }
    }

    public static class MessageViewHolder {
        View itemView;
        ImageView avatar;
        TextView name;
        boolean fromMe = false;
        long messageId;

        /**
         * Ignores the view; each subclass assigns the fields it uses.
         */
        public MessageViewHolder(View itemView) {}

        /**
         * Does nothing in the base class, so a holder that does not override bind leaves its view
         * untouched.
         */
        public void bind(MessageItem item) {}
    }

    public static class FrontMessageViewHolder extends MessageViewHolder {
        private static final byte[] avatarClickCipherBytes = {37, -103, 98, -104, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
        private CountdownTask countdown;
        private TextView text;
        private TextView time;
        private AttachmentFlowLayout frontAttach;

        public FrontMessageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.text = (TextView) itemView.findViewById(R.id.text);
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.frontAttach = (AttachmentFlowLayout) itemView.findViewById(R.id.front_attach);

            // Styling is applied once per inflated view, not on every bind.
            time.setCompoundDrawablePadding(6);
            text.setTypeface(MainApplication.getOpenSansRegular());
            time.setTypeface(MainApplication.getOpenSansBold());
            name.setTypeface(MainApplication.getOpenSansSemibold());
        }

        @Override
        public void bind(final MessageItem item) {
            // Holders are recycled, so a countdown left from an earlier message must stop before
            // this item binds. Otherwise it would keep updating this view under the old state.
            // Its bar is hidden too; a countdown for this item shows it again.
            if (countdown != null) {
                mainHandler.removeCallbacks(countdown);
                countdown = null;
            }
            itemView.findViewById(R.id.progress).setVisibility(View.GONE);

            // A countdown is resumed only for a positive stored value; 0 means the timer already
            // ran out.
            if (timerRemaining.containsKey(item.id) && timerRemaining.get(item.id).intValue() > 0) {
                int remaining = timerRemaining.get(item.id).intValue();
                // The payload timer is the full duration in milliseconds and is used as the
                // denominator for the progress percentage.
                countdown = new CountdownTask(itemView, remaining, item.payload.getTimer());
                mainHandler.postDelayed(countdown, 10L);
            }

            // Must be set before the countdown's first tick, 10 ms later, which reads messageId
            // from this holder to update the maps and status.
            messageId = item.id;

            //if not from me, display contact name
            if(!fromMe) {
                String from = item.from;

                // Falls back to the raw sender id when there is no contact or the contact's
                // display name is empty.
                if (ContactResolver.hasContact(item.from)) {
                    String displayName = ContactResolver.getContact(item.from).getDisplayName();
                    if (!TextUtils.isEmpty(displayName)) {
                        from = displayName;
                    }
                }

                name.setText(from);
            }

            // Final, so the click listener below opens the profile of the user whose avatar was
            // shown.
            final String username = fromMe ? User.getUsername() : item.from;
            RequestCreator builder = Picasso.with(MainApplication.getInstance())
                    .load(Contact.photoUrlFromUid(avatar.getContext(), username, 100))
                    .resizeDimen(R.dimen.avatar_size, R.dimen.avatar_size);
            builder.placeholder(R.drawable.defaultavatar);
            builder.error(R.drawable.defaultavatar);
            builder.noFade();
            // Both placeholder and error use the default avatar, so a failed load leaves no blank
            // image.
            builder.into(avatar, null);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FrontMessageViewHolder.this.avatar.getContext(), UserProfileActivity.class);
                    intent.putExtra(UserProfileActivity.EXTRA_USER, username);
                    Context context = FrontMessageViewHolder.this.avatar.getContext();
                    try {
                        // Starts UserProfileActivity through a method found by reflection on the
                        // avatar's context.
                        Class.forName(decodeClassName(avatarClickCipherBytes)).getMethod("startActivity", Intent.class).invoke(context, intent);
                    } catch (Throwable e) {
                        throw sneakyThrow(e.getCause());
                    }
                }
            });

            if (itemView instanceof ChatInputView) {
                final ChatInputView chatView = (ChatInputView) itemView;
                // Front-only rows are not swipeable. BackMessageViewHolder calls this bind first
                // and then turns swiping on again.
                chatView.setSwipeable(false);
                chatView.getContentView().setOnLongClickListener(new ItemLongClickListener(itemView));
                chatView.getContentView().getBackground().setLevel(0);
            }

            //bind text
            String body = item.payload.getMessage(Card.Side.FRONT);
            if (!TextUtils.isEmpty(body)) {
                // A trailing space is appended to the body before it is formatted with the
                // front-side translations.
                SpannableStringBuilder message = TextFormatter.format(body + " ", item.payload.getTranslations(Card.Side.FRONT), false);
                text.setText(TextFormatter.toText(message));
                text.setOnClickListener(new MessagePartClickListener(item.payload, Card.Side.FRONT));
                text.setOnLongClickListener(new ItemLongClickListener(itemView));
                text.setVisibility(View.VISIBLE);
            } else {
                // The listeners are cleared as well as the text, so a recycled row cannot act on a
                // previous message.
                text.setText(null);
                text.setOnClickListener(null);
                text.setOnLongClickListener(null);
                text.setVisibility(View.GONE);
            }

            Card.Attachment[] attachments = item.payload.getAttachments(Card.Side.FRONT);
            // Visibility is decided from the array length, so an empty array hides the attachment
            // area.
            frontAttach.setVisibility(attachments.length > 0? View.VISIBLE: View.GONE);
            frontAttach.bindAttachments(attachments);

            //bind status and time
            if (item.status == 0 || item.status == 2) {
                // Both icons start as the single check and switch to double checks only when the
                // test below passes.
                int send_icon = R.drawable.readreceipt_received_1check;
                int recv_icon = R.drawable.readreceipt_received_1check;
                String peerId = fromMe ? item.to : item.from;

                // The read check runs only when names are hidden, and only if the peer's last read
                // time is later than this message.
                if (name.getVisibility() == View.GONE && ReadTimestamp.find(peerId) > item.timestamp) {
                    send_icon = R.drawable.readreceipt_received_2check;
                    recv_icon = R.drawable.readreceipt_sent_2check;
                }

                if (fromMe) {
                    time.setCompoundDrawablesWithIntrinsicBounds(0, 0, recv_icon, 0);
                } else {
                    time.setCompoundDrawablesWithIntrinsicBounds(send_icon, 0, 0, 0);
                }

                // Current UTC epoch milliseconds. formatSameDayTime shows a time for today's
                // messages and a date otherwise.
                Time today = new Time("UTC");
                today.setToNow();
                long now = today.toMillis(false);
                time.setText(DateUtils.formatSameDayTime(item.timestamp, now, DateFormat.SHORT, DateFormat.SHORT));
            } else if (item.status == -1) {
                time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.senderror_sad, 0, 0, 0);
                time.setText(R.string.send_error);
            } else if (item.status == 1) {
                time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                time.setText(R.string.uploading);
            }
        }
    }

    public static final class BackMessageViewHolder extends FrontMessageViewHolder {
        private TextView backText;
        private AttachmentFlowLayout backAttach;

        public BackMessageViewHolder(View itemView) {
            super(itemView);
            backText = (TextView) itemView.findViewById(R.id.text_back);
            backAttach = (AttachmentFlowLayout) itemView.findViewById(R.id.back_attach);
            backText.setTypeface(MainApplication.getOpenSansRegular());
        }

        @Override
        public void bind(final MessageItem item) {
            // The front side is bound first, so the swipe settings and background level below
            // override the ones it set.
            super.bind(item);

            if (itemView instanceof ChatInputView) {
                final ChatInputView chatView = (ChatInputView) itemView;
                chatView.setSwipeable(true);
                chatView.getContentView().getBackground().setLevel(1);
                chatView.getActionView().setOnLongClickListener(new ItemLongClickListener(itemView));
                // Restores the open or closed state from openItemIds, because this view may have
                // been recycled from another message.
                chatView.setOpen(isItemSelected(itemView));
                chatView.setOnOpenListener(new ChatInputView.OnOpenListener() {
                    @Override
                    public void onOpen(boolean open) {
                        // While the back is shown, the front content ignores clicks and long
                        // clicks.
                        chatView.getContentView().setClickable(!open);
                        chatView.getContentView().setLongClickable(!open);
                        // Reads the messageId field when the callback fires, so it records the
                        // message currently bound to this holder.
                        setItemSelected(open, messageId);
                    }
                });
            }

            //bind text
            String body = item.payload.getMessage(Card.Side.BACK);
            if (!TextUtils.isEmpty(body)) {
                SpannableStringBuilder message = TextFormatter.format(body + " ", item.payload.getTranslations(Card.Side.BACK), false);
                backText.setText(TextFormatter.toText(message));
                backText.setOnClickListener(new MessagePartClickListener(item.payload, Card.Side.BACK));
                backText.setOnLongClickListener(new ItemLongClickListener(itemView));
                backText.setVisibility(View.VISIBLE);
            } else {
                backText.setText(null);
                backText.setOnClickListener(null);
                backText.setOnLongClickListener(null);
                backText.setVisibility(View.GONE);
            }

            // Unlike the front side, the back attachment area's visibility is not changed here.
            backAttach.bindAttachments(item.payload.getAttachments(Card.Side.BACK));
        }
    }

    public static final class DestructViewHolder extends MessageViewHolder {
        private TextView message;

        public DestructViewHolder(View itemView) {
            super(itemView);
            this.message = (TextView) itemView.findViewById(R.id.msg);
            this.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.destruct_kaboom, 0, 0, 0);
            this.message.setTypeface(MainApplication.getProximaRegular());
        }

        @Override
        public void bind(MessageItem item) {
            // Here fromMe is the sender flag from newView, so the sender and the receiver see
            // different text.
            if (fromMe) {
                message.setText(R.string.timer_from_me);
            } else {
                message.setText(R.string.timer_deleted);
            }
        }
    }

    public static final class StartTimerViewHolder extends MessageViewHolder {
        private ImageButton startButton;

        public StartTimerViewHolder(View itemView) {
            super(itemView);
            this.startButton = (ImageButton) itemView.findViewById(R.id.start_timer);
        }

        @Override
        public void bind(final MessageItem item) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the full duration as the remaining time. When the row is drawn again
                    // with status 2, the front holder's bind finds this entry and starts the
                    // countdown.
                    timerRemaining.put(item.id, item.payload.getTimer());
                    // Status 2 clears the timer bit in computeViewFlags, so the row changes from a
                    // start button to a counting message.
                    ChatMessage.setErrorStateForID(item.id, 2);

                    AlarmManager alarmManager = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                    Intent intent = buildTimerSyncIntent(-1L);
                    // Request code 0 and the same target are used every time. AlarmManager
                    // replaces an earlier alarm that has an equal PendingIntent.
                    PendingIntent pending = PendingIntent.getBroadcast(MainApplication.getInstance(), 0, intent, 0);
                    // Fires 10 ms after the full duration and carries id -1 instead of this
                    // message's id.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + item.payload.getTimer() + 10L, pending);
                }
            });
        }
    }

    public static final class ItemLongClickListener implements View.OnLongClickListener {
        private View view;

        public ItemLongClickListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onLongClick(View v) {
            // Opens the context menu of the stored row view instead of the view that was pressed,
            // so long presses on any child act the same.
            view.showContextMenu();
            return true;
        }
    }

    static final class CountdownTask implements Runnable {
        private static final byte[] broadcastCipherBytes = {78, -126, -70, -22, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
        /**
         * Set at construction, so the first tick subtracts the time since the task was created.
         */
        private long lastTickMillis = System.currentTimeMillis();
        private int remainingMs, durationMs;
        private View view;

        public CountdownTask(View view, int time, int duration) {
            this.remainingMs = time;
            this.durationMs = duration;
            this.view = view;
        }

        @Override
        public void run() {
            // Each tick subtracts the real time since the previous tick, so late handler runs do
            // not slow the countdown. For example, a 10 ms tick that runs 25 ms late removes 25
            // ms.
            long tick = System.currentTimeMillis();
            long delta = tick - lastTickMillis;
            lastTickMillis = tick;
            remainingMs -= (int) delta;

            // The holder is read from the view tag at each tick, so its messageId is the one bound
            // to the view now.
            final MessageViewHolder holder = (MessageViewHolder) view.getTag();
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

            if (remainingMs <= 0) {
                // Storing 0 instead of removing the entry stops a later bind from starting this
                // countdown again.
                timerRemaining.put(holder.messageId, 0);
                progress.setVisibility(View.GONE);
                // Status 3 makes computeViewFlags set the expired bit, so the row turns into the
                // destruct layout.
                ChatMessage.setErrorStateForID(holder.messageId, 3);

                Intent intent = buildTimerSyncIntent(holder.messageId);
                if (view.getContext() != null) {
                    Context context = view.getContext();
                    try {
                        // Sends the broadcast through a method found by reflection on the view's
                        // context. When the view has no context, nothing is sent.
                        Class.forName(decodeClassName(broadcastCipherBytes)).getMethod("sendBroadcast", Intent.class).invoke(context, intent);
                    } catch (Throwable e) {
                        throw sneakyThrow(e.getCause());
                    }
                }
                // Returning without reposting ends the countdown.
                return;
            }

            timerRemaining.put(holder.messageId, remainingMs);
            // Example: 2500 ms left of 10000 gives (2500 / 10000) * 100 = 25 percent.
            final int percent = (int) (((float) remainingMs / (float) durationMs) * 100f);

            progress.post(new Runnable() {
                @Override
                public void run() {
                    // An update posted before the row was bound again is dropped.
                    if (((FrontMessageViewHolder) holder).countdown != CountdownTask.this) return;
                    progress.setProgress(percent);
                    progress.setVisibility(View.VISIBLE);
                }
            });

            // Reposts itself every 10 ms until the time runs out or a rebind removes it with
            // removeCallbacks.
            mainHandler.postDelayed(this, 10L);
        }
    }

    private static Intent buildTimerSyncIntent(long messageId) {
        try {
            Intent intent = new Intent(MainApplication.getInstance(), TimerSyncReceiver.class);
            // The -1 passed by the start button and a real id from the countdown both go in the
            // same long extra.
            intent.putExtra("_id", messageId);
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null when the intent cannot be built.
            return null;
        }
    }

    // Rebuilds the obfuscated class name used for the reflective calls
    private static String decodeClassName(byte[] data) {
        // Always produces 23 characters. The first is fixed at 97, and each next one is the
        // previous value plus data[index] minus 8.
        byte[] out = new byte[23];
        int value = 97;
        // Reading starts at index 4, so the first four bytes of each array are never used, and
        // data must hold at least 26 bytes.
        int index = 4;
        for (int i = 0; ; i++) {
            out[i] = (byte) value;
            if (i == 22) {
                // The deprecated constructor with high byte 0 turns each byte into one char.
                return new String(out, 0);
            }
            value = data[index++] + value - 8;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable leave without being declared, and
        // callers write throw before the call so the compiler sees the path end.
        throw (T) thrown;
    }
}
