/*
 * Shows the messages of one chat from ChatMessage rows through loader 1 and a ChatCursorAdapter,
 * and talks to the rest of the app over MainApplication.eventBus. The uid and type come from the
 * activity's intent in onActivityCreated, or from setUid when switching chats; type "groupchat"
 * selects by recipient, any other type by the pair of users. While started, the fragment posts
 * PageCache requests for page 1 and for each page the adapter reports, and on read-timestamp and
 * typing events it updates views on the main thread. A context menu on a row copies the message's
 * front text or deletes the row.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.otto.Subscribe;

/**
 * The messages of one chat, oldest first. Scrolling to an earlier page, and opening the chat,
 * asks the server for that page of history.
 */
public class MessagesFragment extends Fragment {
    /**
     * The chat partner's or group's id; it feeds both the loader selection and every PageCache
     * request.
     */
    private String uid;
    private String type;
    private ListView list;
    private TextView typing;
    private ChatCursorAdapter adapter;

    /**
     * Public so the code that calls setUid can restart loader 1 with these same callbacks.
     */
    public final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Group chat: every message addressed to the group id, whoever sent it.
            if ("groupchat".equals(type)) {
                return new CursorLoader(getActivity(), ChatMessage.CONTENT_URI, ChatMessage.ALL, "chatto=?",
                        new String[]{uid}, "timestamp ASC");
            }
            String me = User.getUsername();
            // One-to-one chat: messages in either direction between the current user and uid, so
            // four arguments fill the two pairs.
            return new CursorLoader(getActivity(), ChatMessage.CONTENT_URI, ChatMessage.ALL,
                    "(chatfrom=? AND chatto=?) OR (chatfrom=? AND chatto=?)", new String[]{me, uid, uid, me}, "timestamp ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The adapter is built on the first load, and again after setUid clears it, because
            // its group flag depends on the current type.
            if (adapter == null) {
                adapter = new ChatCursorAdapter(getActivity(), cursor, "groupchat".equals(type));
                list.setAdapter(adapter);
                // The adapter also becomes the list's scroll listener.
                list.setOnScrollListener(adapter);
            } else {
                adapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // A reset can arrive before any load finished, when no adapter exists yet.
            if (adapter != null) {
                adapter.swapCursor(null);
            }
        }
    };

    /**
     * Switches to another chat; null takes the uid and type from the activity's intent. The
     * caller restarts loader 1.
     */
    public void setUid(String uid) {
        // Type is always taken from the intent, even when a uid is passed in.
        this.uid = uid != null ? uid : getActivity().getIntent().getStringExtra("uid");
        type = getActivity().getIntent().getStringExtra("type");
        // Clearing the adapter makes the next onLoadFinished build a new one for the new chat's
        // type.
        adapter = null;
        if (typing != null) {
            // Hides a typing indicator left over from the previous chat.
            typing.setVisibility(View.GONE);
        }
        MainApplication.eventBus.post(new PageCache(this.uid, 1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_fragment, container, false);
        list = (ListView) view.findViewById(android.R.id.list);
        typing = (TextView) view.findViewById(R.id.typing);
        // Registering the list lets a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before initLoader, because onCreateLoader builds its selection from uid and type.
        uid = getActivity().getIntent().getStringExtra("uid");
        type = getActivity().getIntent().getStringExtra("type");
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so subscriber methods run only while the
        // fragment is started.
        MainApplication.eventBus.register(this);
        MainApplication.eventBus.post(new PageCache(uid, 1));
    }

    @Override
    public void onStop() {
        super.onStop();
        MainApplication.eventBus.unregister(this);
    }

    @Subscribe
    public void onPageChanged(ChatCursorAdapter.PageChangedEvent event) {
        // Asks for the history page the adapter reports, for the current chat.
        MainApplication.eventBus.post(new PageCache(uid, event.page));
    }

    @Subscribe
    public void onReadTimestamp(ReadTimestamp timestamp) {
        // A read timestamp only needs rows rebound, which refresh does when given a null filter.
        refresh(null);
    }

    @Subscribe
    public void onTyping(ChatMessage.MessageFilter filter) {
        // Reacts only to typing in this chat, and ignores the current user's own typing.
        if (filter.filter.equals(uid) && !filter.from.equals(User.getUsername())) {
            refresh(filter);
        }
    }

    // Events come from any thread; the views change on the main thread.
    private void refresh(final ChatMessage.MessageFilter filter) {
        // Events can arrive after the fragment is detached, when there is no activity to post to.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filter == null) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (typing != null) {
                    typing.setText(getString(R.string.typing, filter.from));
                    // The indicator shows while the sender is typing and hides when the event
                    // reports them stopped.
                    typing.setVisibility(filter.active ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.message_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without adapter-backed menu info or an adapter there is no row to act on, so the
        // superclass handles it.
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) || adapter == null) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.message_copy:
                try {
                    // getItem returns the adapter's cursor moved to the pressed position, from
                    // which the payload is read.
                    Card card = ChatCursorAdapter.readPayload((Cursor) adapter.getItem(info.position));
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, card.getMessage(Card.Side.FRONT)));
                } catch (Exception e) {
                    // A payload that fails to read is reported, and the item still counts as
                    // handled.
                    ErrorReporter.report(e);
                }
                return true;
            case R.id.message_delete:
                // info.id is the row's _id from the cursor adapter, narrowed to int.
                ChatMessage.delete((int) info.id);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
