package app.core;

import android.content.Context;

/**
 * Bus events for the account's push registration, sent on by ChatService.
 */
public class AccountEvents {
    public static final String PREFS_REGISTERED = "registration_id";

    public static class RegisterRequest {
        public final String registrationId;

        public RegisterRequest(String registrationId) {
            this.registrationId = registrationId;
        }
    }

    /**
     * On a "result" reply the id is remembered as registered.
     */
    public static class RegisterResultListener implements HistoryRequest.PayloadListener {
        private final String mRegistrationId;

        public RegisterResultListener(String registrationId) {
            mRegistrationId = registrationId;
        }

        @Override
        public void onResult(BaseMessage message) {
            if ("result".equals(((HistoryRequest) message).getType())) {
                MainApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                        .putString(PREFS_REGISTERED, mRegistrationId).commit();
            }
        }
    }

    /**
     * A "set" request sent in the name of the given user.
     */
    public static class LoginRequest {
        public final String username;
        public final HistoryRequest.Payload payload;

        public LoginRequest(String username, HistoryRequest.Payload payload) {
            this.username = username;
            this.payload = payload;
        }
    }
}
