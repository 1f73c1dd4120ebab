/*
 * Looks up when a conversation was archived, as a long read from a private preferences file that
 * is opened on first use and then kept in a static field.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvatro.cyfr.models.User;

public final class ArchivedConversationStore {
    public static SharedPreferences prefs;
    public ConversationStore delegate;

    public ArchivedConversationStore() {
    }

    public static long getArchivedAt(String conversationId) {
        if (prefs == null) {
            prefs = MainApplication.getInstance().getSharedPreferences("archived_conversations", Context.MODE_PRIVATE);
        }
        // Keys prefix the conversation id with the current username, so each account's archive
        // times are kept apart; an absent key returns 0.
        return prefs.getLong(User.getUsername() + ":" + conversationId, 0);
    }

    ArchivedConversationStore(ConversationStore delegate) {
        this.delegate = delegate;
    }
}
