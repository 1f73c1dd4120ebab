package app.core;

import android.os.AsyncTask;

/**
 * Push registration for the signed-in account.
 */
public class AuthEvents {
    private static final AuthEvents sInstance = new AuthEvents();

    public static AuthEvents getInstance() {
        return sInstance;
    }

    /**
     * Gets the push id for the sender in the background, then posts it for the server.
     */
    public void register(final String senderId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GcmHelper.init(MainApplication.getInstance());
                MainApplication.eventBus.post(new AccountEvents.RegisterRequest(GcmHelper.register(senderId)));
                return null;
            }
        }.execute();
    }

    /**
     * Tells the server to drop the push id of the user signing out.
     */
    public static void onLogout(String username) {
        MainApplication.eventBus.post(new AccountEvents.LoginRequest(username, new RegisterPayload("")));
    }
}
