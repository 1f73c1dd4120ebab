/*
 * Entry screen for the chat list. With no logged-in user it gives analytics a random UUID,
 * finishes and opens LoginActivity. Otherwise it shows the list, sets up notifications and
 * identifies analytics by the Base64 of the username. Menu items for new chats and the
 * auto-response screen hide while the nav drawer is open, and a connected, authenticated chat
 * service makes it post a conversation-list refresh on the bus.
 */
package com.alvatro.cyfr;

import com.squareup.otto.Subscribe;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alvatro.cyfr.models.Conversation;
import com.alvatro.cyfr.models.User;

import java.util.UUID;

import app.core.AnalyticsTracker;
import app.core.AutoResponseActivity;
import app.core.Base64Util;
import app.core.ChatService;
import app.core.MainApplication;
import app.core.NavActivity;
import app.core.NotificationSetup;

/**
 * Displays conversations (chat threads) for the current user.
 */
public class ConversationActivity extends NavActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (User.getUsername() == null) {
            // reset analytics so it isn't associated with a user id anymore
            AnalyticsTracker mixPanel = getMixPanel();
            mixPanel.distinctId = UUID.randomUUID().toString();
            mixPanel.identify();
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            setContentView(R.layout.convo_activity);
            // A "registering" launch opens the contact picker on top of the chat list at once.
            if (getIntent().getBooleanExtra("registering", false)) {
                startActivity(new Intent(this, ContactActivity.class));
            }
            NotificationSetup.init(this);
            // set mpanel's id now that we know who the user is
            AnalyticsTracker mixPanel = getMixPanel();
            // getBytes uses the platform default charset, so the id depends on it for non-ASCII
            // usernames.
            mixPanel.distinctId = Base64Util.encode(User.getUsername().getBytes());
            mixPanel.identify();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent after logout gets the same reset and redirect; with a user present nothing
        // else happens here.
        if (User.getUsername() == null) {
            // reset analytics so it isn't associated with a user id anymore
            AnalyticsTracker mixPanel = getMixPanel();
            mixPanel.distinctId = UUID.randomUUID().toString();
            mixPanel.identify();
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public final String getNavTitle() {
        return "Chats";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.convo_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // add the auto-respond item if the user's got an auto-response set
        final boolean hasAutoResponse = !TextUtils.isEmpty(User.getAutoResponse());
        // A null drawerLayout means there is no drawer, so the item always shows; otherwise it
        // hides while the drawer is open.
        menu.findItem(R.id.start_chat).setVisible(drawerLayout == null ? true : !drawerLayout.isDrawerOpen(drawerList));
        // Shown only when the auto-response is non-empty and the drawer is closed.
        menu.findItem(R.id.auto_res).setVisible(hasAutoResponse && (drawerLayout == null ? true : !drawerLayout.isDrawerOpen(drawerList)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.start_chat:
                getMixPanel().track("Launch Contacts", null);
                startActivity(new Intent(this, ContactActivity.class));
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(drawerList);
                return true;
            case R.id.auto_res:
                startActivity(new Intent(this, AutoResponseActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // register for events
        MainApplication.eventBus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes onPrepareOptionsMenu run again, so a changed auto-response is shown on return.
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any exception from unregistering is ignored.
        try {
            MainApplication.eventBus.unregister(this);
        } catch (Exception ignored) {

        }
    }

    @Subscribe
    public void loggedIn(ChatService.ConnectionState connectionState) {
        // The refresh event is posted only when the connection state reports authenticated.
        if (connectionState.authenticated) {
            try {
                MainApplication.eventBus.post(Conversation.refreshList());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
