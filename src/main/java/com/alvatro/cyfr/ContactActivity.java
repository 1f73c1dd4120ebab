/*
 * Lets the user pick contacts, then opens a one-on-one chat, offers a multi-contact dialog, or
 * adds the picks to an existing conversation, depending on the "create_or_add" extra. Each edit in
 * the token search field restarts loader 0 with the current completion text and the buffered
 * remote results. No more than once per 500 ms, it also sends a "get" HistoryRequest carrying a
 * UserSearch. Search results arrive as a UserSearch event on the Otto bus, which is registered
 * between onStart and onStop; they refill remoteUsers and contactsByUsername and restart the
 * loader again. The first load creates the ContactListAdapter and later loads swap its cursor,
 * while ContactCheckedListener keeps the tokens and the start-chat icon in step with the
 * selection.
 */
package com.alvatro.cyfr;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import com.squareup.otto.Subscribe;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;

import app.core.Contact;
import app.core.ContactResolver;
import app.core.ContactListAdapter;
import app.core.ContactSearchLoader;
import app.core.ConversationUids;
import app.core.GroupChatEvent;
import app.core.HistoryRequest;
import app.core.MainApplication;
import app.core.MultiContactDialog;
import app.core.NavActivity;
import app.core.ProfileTokenView;
import app.core.ShareIntents;
import app.core.TutorialDialog;
import app.core.TypedMessage;
import app.core.UserSearch;

import com.alvatro.cyfr.models.User;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Contacts screen. Allows users to pick recipient(s) for conversations.
 */
public class ContactActivity extends NavActivity {
    /**
     * Shows each selected contact as a token, and its current completion text is the search query;
     * ContactCheckedListener adds and removes tokens here.
     */
    public ProfileTokenView searchView;
    public ListView contactList;
    /**
     * Every contact returned by a remote search, keyed by username. It is never cleared, so
     * contacts found by earlier searches still resolve. Lookups check it before ContactResolver.
     */
    public HashMap<String, Contact> contactsByUsername =  new HashMap<String, Contact>();
    /** Buffer of contacts loaded remotely */
    private ArrayList<Contact> remoteUsers = new ArrayList<Contact>();
    /**
     * Set in onCreateOptionsMenu, which gives it the intent from ShareIntents.create().
     */
    private ShareActionProvider shareActionProvider;
    /**
     * Assigned when the first load finishes; other code reads the adapter back from contactList
     * instead.
     */
    private ContactListAdapter adapter;
    /**
     * The "from" extra; in create mode with "from_single" set, this uid is selected when the list
     * first loads.
     */
    public String sourceFrom;
    // time of the last remote user search, used to throttle search queries
    public long lastSearchTime;

    /**
     * The same callbacks object is passed to every restart of loader 0.
     */
    private ContactLoaderCallbacks loaderCallbacks = new ContactLoaderCallbacks();
    /**
     * Attached to the adapter as its click listener when the adapter is created.
     */
    public ContactCheckedListener selectionListener = new ContactCheckedListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
        final ContactActivity activity = this;

        // Read once here; the add-to-conversation branch reads the same extra again from the
        // intent.
        sourceFrom = getIntent().getStringExtra("from");
        contactList = (ListView) findViewById(R.id.contacts);

        searchView = (ProfileTokenView) findViewById(R.id.search);
        searchView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        searchView.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The local restart runs on every change without throttling, so the list filters
                // at once against the remote results already buffered.
                Bundle b = new Bundle();
                b.putString("query", searchView.currentCompletionText());
                b.putParcelableArrayList("remote", remoteUsers);
                LoaderManager support = activity.getSupportLoaderManager();
                support.restartLoader(0x0, b, loaderCallbacks);
                final String query = searchView.currentCompletionText();
                // lastSearchTime starts at 0, so the first edit always qualifies; edits at 1000,
                // 1300 and 1600 ms send at 1000 and 1600 only, because 300 is not over 500 but 600
                // is. The time is updated before the empty check, so clearing the field also uses
                // up the window.
                if ((System.currentTimeMillis() - lastSearchTime) > 500) {
                    lastSearchTime = System.currentTimeMillis();
                    if (TextUtils.isEmpty(query)) {
                        return;
                    }
                    // The remote search is a "get" request from the current user with the query as
                    // payload. Send failures are swallowed, so the list then shows only local and
                    // earlier remote results.
                    UserSearch search = new UserSearch(query);
                    HistoryRequest hr = new HistoryRequest();
                    hr.setFrom(User.getUsername());
                    hr.setType("get");
                    hr.setPayload(search);
                    hr.setResultListener(new UserSearch.ResultListener());

                    try {
                        activity.send(hr);
                    } catch (Exception e) {}
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final ContactActivity activity = this;
        LoaderManager support = getSupportLoaderManager();
        // Null args become an empty query with no remote list in onCreateLoader. onPause destroys
        // this loader, so each resume recreates it unfiltered.
        support.restartLoader(0x0, null, loaderCallbacks);
        if (User.needsTutorial(User.TUTORIAL_SHARE)) {
            TutorialDialog dialog = TutorialDialog.newInstance(R.layout.share_tutorial);
            dialog.listener = new TutorialDismissListener(activity);
            // Fullscreen while the tutorial shows; TutorialDismissListener.onAccept clears this
            // flag when the user accepts.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Dismisses any fragment already under the "dialog" tag before the new one is shown
            // under that tag.
            dismissTutorialDialog();
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                dialog.show(fragmentManager.beginTransaction(), "dialog");
            }
        }
    }

    @Override
    public final String getNavTitle() {
        return "Contacts";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_list, menu);
        // 0 means start a new chat; any other value means add to the conversation named by the
        // "from" extra. It only picks between the two icon sets.
        final int mode = getIntent().getIntExtra("create_or_add", 0);
        // The disabled icon is used before the first load and when the selection holds nobody but
        // the current user. Only the icon changes; the item stays selectable, and
        // onOptionsItemSelected copes with both cases.
        if (contactList.getAdapter() == null) {
            MenuItem startChat = menu.findItem(R.id.start_chat);
            startChat.setIcon(mode == 0 ? R.drawable.ic_action_begin_chat_disabled : R.drawable.ic_action_initiate_chat_disabled);
        } else if (getContactUsernames().length == 0) {
            MenuItem startChat = menu.findItem(R.id.start_chat);
            startChat.setIcon(mode == 0 ? R.drawable.ic_action_begin_chat_disabled : R.drawable.ic_action_initiate_chat_disabled);
        } else {
            menu.findItem(R.id.start_chat).setIcon(mode == 0 ? R.drawable.ic_action_begin_chat : R.drawable.ic_action_initiate_chat);
        }
        // Every menu creation gives the share item a fresh intent from ShareIntents.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
        final Intent shareIntent = ShareIntents.create();
        shareActionProvider.setShareIntent(shareIntent);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.start_chat:
                // Before the first load there is no adapter to read the selection from.
                if (contactList.getAdapter() == null) {
                    return true;
                }
                if (getIntent().getIntExtra("create_or_add", 0) == 0) {
                    // Saving starts in the background before navigation. An entry is null when its
                    // username is in neither contactsByUsername nor ContactResolver.
                    Contact[] contacts = getContactUsers();
                    SaveContactsTask task = new SaveContactsTask(this);
                    task.execute(new Contact[][]{contacts});
                    String[] usernames = getContactUsernames();
                    // For example, a selection of the current user plus "bob" reduces to ["bob"]
                    // and takes this branch.
                    if (usernames.length == 1) { // just one-on-one chat
                        String id = usernames[0];
                        if (id == null) {
                            return true;
                        }
                        // A "subscribe" message from the current user to the chosen uid is sent
                        // before the chat opens; if it fails, the chat still opens.
                        TypedMessage message = new TypedMessage();
                        message.setType("subscribe");
                        message.setFrom(User.getUsername());
                        message.setTo(id);
                        try {
                            send(message);
                            getMixPanel().track("Start One on One Chat", null);
                        } catch (Exception e) {

                        }

                        // The display name comes from remote search results first, then from
                        // ContactResolver. If neither has the uid, the extra is left out.
                        Intent intent = new Intent(this, ChatActivity.class);
                        intent.putExtra("uid", id);
                        if (contactsByUsername.containsKey(id)) {
                            // contact found by a remote search
                            final Contact contact = contactsByUsername.get(id);
                            intent.putExtra("display_name", contact.getDisplayName());
                        } else if (ContactResolver.hasContact(id)) {
                            // we've already cached this contact.
                            intent.putExtra("display_name", ContactResolver.getContact(id).getDisplayName());
                        }
                        intent.putExtra("type", "chat");
                        // CLEAR_TOP together with finish() leaves this picker off the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else if (usernames.length > 1) {
                        DialogFragment dialog = MultiContactDialog.newInstance(usernames);
                        if (dialog != null) {
                            dismissTutorialDialog();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            if (fragmentManager != null) {
                                dialog.show(fragmentManager.beginTransaction(), "dialog");
                            }
                        }
                    }
                } else {
                    Contact[] contacts = getContactUsers();
                    SaveContactsTask task = new SaveContactsTask(this);
                    task.execute(new Contact[][]{contacts});
                    // add the selected users to the existing conversation
                    String[] usernames = getContactUsernames();
                    final String from = getIntent().getStringExtra("from");
                    // The invite is sent only with a source conversation id and at least one
                    // selected user; the activity finishes either way.
                    if (from != null && usernames != null && usernames.length > 0) {
                        ConversationUids uids = new ConversationUids(from, usernames);
                        HistoryRequest hr = new HistoryRequest();
                        hr.setFrom(User.getUsername());
                        hr.setType("set");
                        hr.setPayload(uids);
                        try {
                            getMixPanel().track("Invite to Group Chat", null);
                            send(hr);
                        } catch (Exception e) {

                        }
                    }
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the adapter's selected uids into a HashSet, which drops duplicates and the current
     * user's own name. The result follows the set's order, not the selection order; selected [me,
     * bob, bob] gives [bob]. The adapter must already be set, which callers check first.
     */
    private String[] getContactUsernames() {
        ContactListAdapter adapter = (ContactListAdapter) contactList.getAdapter();
        String[] contacts = adapter.selectedUids.toArray(new String[adapter.selectedUids.size()]);
        Set<String> contactSet = new HashSet<String>(contacts.length);
        Collections.addAll(contactSet, contacts);
        contactSet.remove(User.getUsername());
        return contactSet.toArray(new String[contactSet.size()]);
    }

    /**
     * One entry per username from getContactUsernames, looked up in remote results first and then
     * in ContactResolver.
     */
    private Contact[] getContactUsers() {
        String[] contacts = getContactUsernames();
        Contact[] users = new Contact[contacts.length];
        int i = 0;
        for(String username : contacts) {
            Contact user = contactsByUsername.get(username);
            if (user == null) {
                user = ContactResolver.getContact(username);
            }
            users[i++] = user;
        }
        return users;
    }

    /**
     * Dismisses whatever DialogFragment holds the "dialog" tag; the tutorial and the multi-contact
     * dialog both use that tag.
     */
    public final void dismissTutorialDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag("dialog");
            if (fragment != null && fragment instanceof DialogFragment) {
                DialogFragment d = (DialogFragment)fragment;
                d.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        // Registration here pairs with unregistration in onStop, so bus events reach this activity
        // only while it is started.
        super.onStart();
        // register for events
        MainApplication.eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LoaderManager loaderManager = getSupportLoaderManager();
        // Destroys loader 0, which also runs onLoaderReset on the adapter; onResume recreates it.
        loaderManager.destroyLoader(0x0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister events
        MainApplication.eventBus.unregister(this);
    }

    @Subscribe
    public void fuzzysearch(UserSearch userSearch) {
        // The buffer keeps only the latest results, while contactsByUsername keeps growing. If the
        // result or its users are null, the buffer is emptied but the loader is not restarted, so
        // the list keeps its old rows until the next edit.
        remoteUsers.clear();
        if (userSearch != null && userSearch.getUsers() != null) {
            Collections.addAll(remoteUsers, userSearch.getUsers());
            for (final Contact user : userSearch.getUsers()) {
                contactsByUsername.put(user.mUsername, user);
            }
            final ContactActivity activity = this;
            // The loader restart and the read of the search view are posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("query", searchView.currentCompletionText());
                    b.putParcelableArrayList("remote", remoteUsers);
                    LoaderManager support = activity.getSupportLoaderManager();
                    support.restartLoader(0x0, b, loaderCallbacks);
                }
            });
        }
    }

    @Subscribe
    public void groupChat(final GroupChatEvent.Info info) {
        final ContactActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // transition to created group chat
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("uid", info.getUuid());
                if (info.getTitle() != null) {
                    intent.putExtra("display_name", info.getTitle());
                }
                intent.putExtra("type", "groupchat");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Raw LoaderCallbacks type, so the load result arrives as Object and is cast to the Pair that
     * ContactSearchLoader produces.
     */
    final class ContactLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private ContactActivity activity;
        {
            activity = ContactActivity.this;
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // A null bundle or a missing query both become "" for the loader; "remote" can still
            // be null when the bundle had none.
            if (args == null) {
                args = new Bundle();
            }
            String query = args.getString("query");
            if (query == null) {
                query = "";
            }
            ArrayList<Contact> remote = args.getParcelableArrayList("remote");
            return new ContactSearchLoader(activity, query, remote);
        }

        @Override
        public void onLoadFinished(Loader l, Object o) {
            // p.first is a username-to-contact map and p.second is the cursor of rows to show.
            final Pair<HashMap<String, Contact>, Cursor> p = (Pair<HashMap<String, Contact>, Cursor>) o;
            // Only the first load builds the adapter and uses the map; later loads swap the cursor
            // only.
            if (activity.contactList.getAdapter() == null) {
                adapter = new ContactListAdapter(activity, p.first, p.second);
                adapter.clickListener = selectionListener;

                final int mode = getIntent().getIntExtra("create_or_add", 0);
                // The pre-selection adds sourceFrom to selectedUids directly, so the listener is
                // called by hand to add the token and refresh the menu as a click would.
                if (mode == 0 && getIntent().getBooleanExtra("from_single", false)) {
                    // pick sourceFrom if from 1 on 1 chat
                    adapter.selectedUids.add(sourceFrom);
                    if (adapter.clickListener != null) {
                        adapter.clickListener.onContactChecked(sourceFrom, true);
                    }
                }
                activity.contactList.setAdapter(adapter);
                activity.contactList.setOnItemClickListener(adapter);
            } else {
                ContactListAdapter adapter = (ContactListAdapter)activity.contactList.getAdapter();
                // Swapping, rather than replacing the adapter, keeps selectedUids across searches.
                adapter.swapCursor(p.second);
            }
        }

        @Override
        public void onLoaderReset(Loader l) {
            ContactListAdapter adapter = (ContactListAdapter)activity.contactList.getAdapter();
            // Releases the cursor when the loader is reset, for example on destroyLoader in
            // onPause.
            adapter.swapCursor(null);
        }
    }
}
