/*
 * A history request payload that carries an array of conversations; its listener hands a received
 * list to Conversation.replaceAll.
 */
package app.core;

import com.alvatro.cyfr.models.Conversation;

/**
 * Asks for the user's conversations; the reply lists them.
 */
public class ConversationListPayload extends HistoryRequest.Payload {
    private Conversation[] mConversations;

    public Conversation[] getConversations() {
        return mConversations;
    }

    public void setConversations(Conversation[] conversations) {
        mConversations = conversations;
    }

    public static class Listener implements HistoryRequest.PayloadListener {
        @Override
        public void onResult(BaseMessage message) {
            // The message is cast to HistoryRequest, so the listener must only receive such
            // messages; payloads of other types are ignored.
            HistoryRequest.Payload payload = ((HistoryRequest) message).getPayload();
            if (payload instanceof ConversationListPayload) {
                Conversation.replaceAll(((ConversationListPayload) payload).getConversations());
            }
        }
    }
}
