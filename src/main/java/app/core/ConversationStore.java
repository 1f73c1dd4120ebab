/*
 * A list fragment that loads the signed-in user's conversations through loader 0 and turns every
 * row into a Conversation with the creator. Each load gets a new adapter. While started it listens
 * to ContactResolver and redraws the rows when contacts change. A tap starts ChatActivity with the
 * conversation's uid, type and display name, and the archive context item archives the pressed
 * row.
 */
package app.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvatro.cyfr.ChatActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.Conversation;
import com.alvatro.cyfr.models.User;

import java.util.ArrayList;

/**
 * The signed-in user's conversations, newest first. A tap opens the chat; the context menu
 * archives it.
 */
public class ConversationStore extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactResolver.ContactListener {
    private ConversationListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_conversations));
        registerForContextMenu(getListView());
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so contact changes only reach a started
        // fragment.
        ContactResolver.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ContactResolver.removeListener(this);
    }

    @Override
    public void onContactsChanged() {
        if (adapter != null && getActivity() != null) {
            // The redraw is posted to the UI thread, where adapter changes must happen.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no signed-in user the query matches chatfrom equal to the empty string, so the
        // selection argument is never null.
        String username = User.getUsername() != null ? User.getUsername() : "";
        return new ConversationLoader<Conversation>(getActivity(), Conversation.CONTENT_URI, Conversation.ALL,
                "chatfrom=?", new String[]{username}, "last_updated DESC", new Conversation.Creator());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cast relies on the cursor coming from the ConversationLoader built in
        // onCreateLoader.
        ConversationCursor<Conversation> cursor = (ConversationCursor<Conversation>) data;
        ArrayList<Conversation> conversations = new ArrayList<Conversation>(cursor.getCount());
        // Starting at position -1 makes the first moveToNext land on row 0, wherever the cursor
        // was left.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            conversations.add(cursor.get());
        }
        adapter = new ConversationListAdapter(getActivity(), conversations);
        setListAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        setListAdapter(null);
        // With the adapter cleared, onContactsChanged and the archive item do nothing until the
        // next load.
        adapter = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Conversation conversation = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("uid", conversation.getUid());
        intent.putExtra("type", conversation.getType());
        intent.putExtra("display_name", conversation.getDisplayName());
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.conversation_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.archive || adapter == null) {
            return super.onContextItemSelected(item);
        }
        // The menu info's position indexes the adapter, so the long-pressed conversation is the
        // one archived.
        adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).archive();
        return true;
    }
}
