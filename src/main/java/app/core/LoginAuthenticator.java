/*
 * Acts as the Android account authenticator that hands the account manager either a cached auth
 * token or an Intent for LoginActivity. The constructor keeps the service it is given, and
 * addAccount and getAuthToken use it to build intents. getAuthToken also uses it to reach the
 * AccountManager. When there is no token to return, the caller receives a bundle holding that
 * Intent under KEY_INTENT and launches it. The response object travels with the Intent, so the
 * login screen can report its result back.
 */
package app.core;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvatro.cyfr.LoginActivity;
import com.alvatro.cyfr.auth.CyfrAuthService;

public final class LoginAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Context for both the login Intents and AccountManager.get; the same object is passed to
     * super in the constructor.
     */
    private final CyfrAuthService service;

    public LoginAuthenticator(CyfrAuthService cyfrAuthService) {
        super(cyfrAuthService);
        this.service = cyfrAuthService;
    }

    @Override
    public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // Adding an account never creates one here: the reply only carries an Intent, and the
        // account manager starts LoginActivity from it.
        Intent intent = new Intent(service, LoginActivity.class);
        // Only this path sets the "AUTHENTICATE" action; the Intent built in getAuthToken has
        // none.
        intent.setAction("AUTHENTICATE");
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }

    @Override
    public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        AccountManager am = AccountManager.get(service);
        // peekAuthToken reads only the token already cached for this account and type, so an empty
        // result means nothing is stored.
        String authToken = am.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            am.getPassword(account);
        }
        // A non-empty cached token is returned directly with the account's name and type, so the
        // caller gets it without any UI.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        // We don't have an authToken, so we need to launch a login activity to authenticate the user
        Intent loginIntent = new Intent(service, LoginActivity.class);
        // With no cached token the reply is a login Intent under KEY_INTENT instead of a token.
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, loginIntent);
        return reply;
    }

    @Override
    public final String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Whatever features are asked about, the answer is false.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
