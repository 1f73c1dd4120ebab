package app.core;

import com.alvatro.cyfr.models.User;

/**
 * Profile update payload: the values given in the user are changed on the server.
 */
public class UserUpdate extends UserModelBase {
    public UserUpdate() {
    }

    public UserUpdate(Contact user) {
        this.mUser = user;
        // Every update carries the stored auto-response (null once cleared).
        user.values.mAutoRespond = User.getAutoResponse();
    }

    /**
     * On a "result" reply the profile that was sent is posted on the bus.
     */
    public static class ResultListener implements HistoryRequest.PayloadListener {
        private final Contact mUser;

        public ResultListener(Contact user) {
            mUser = user;
        }

        @Override
        public void onResult(BaseMessage message) {
            if ("result".equals(((HistoryRequest) message).getType())) {
                MainApplication.eventBus.post(mUser);
            }
        }
    }
}
