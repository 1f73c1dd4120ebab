package app.core;

/**
 * Payload of a user search on the server: the query, and in the reply the users found.
 */
public class UserSearch extends HistoryRequest.Payload {
    public String mQuery;
    public Contact[] mUsers;

    public UserSearch() {
    }

    public UserSearch(String query) {
        mQuery = query;
    }

    public Contact[] getUsers() {
        return mUsers;
    }

    /**
     * Posts the reply's UserSearch on the event bus; replies with any other payload are ignored.
     */
    public static final class ResultListener implements HistoryRequest.PayloadListener {
        @Override
        public void onResult(BaseMessage result) {
            HistoryRequest r = (HistoryRequest) result;
            if (r.getPayload() instanceof UserSearch) {
                MainApplication.eventBus.post(r.getPayload());
            }
        }
    }
}
