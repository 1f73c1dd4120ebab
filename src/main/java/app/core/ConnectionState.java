/*
 * Holds the record a ConnectionManager keeps for one bound service: a numeric state, the component
 * name and binder received on connection, a connected flag, the account name and the set of client
 * callbacks waiting on it. The static setters take the instance as their first argument and return
 * the value they stored, so a caller can assign and use it in one expression. Callbacks are kept
 * in a HashSet, so a callback added twice is held once, and hasNoCallbacks reports when the last
 * one has been removed. The class also exposes string resource ids as public constants.
 */
package app.core;

import android.content.ComponentName;
import android.os.IBinder;

import com.alvatro.cyfr.R;

import java.util.HashSet;

/**
 * <p>
 * Simple class to help ConnectionManager keep track of connections.
 */
public final class ConnectionState {

    /**
     * Each constant mirrors the id of the string resource with the same name, so code can refer to
     * it through this class.
     */
    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
    public static final int common_google_play_services_network_error_text = R.string.common_google_play_services_network_error_text;
    public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
    public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
    public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
    public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
    public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
    public static final int common_signin_button_text = R.string.common_signin_button_text;
    public static final int auth_client_play_services_err_notification_msg = R.string.auth_client_play_services_err_notification_msg;
    public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
    public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
    public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
    public static final int auth_client_requested_by_msg = R.string.auth_client_requested_by_msg;
    public static final int common_google_play_services_invalid_account_title = R.string.common_google_play_services_invalid_account_title;
    public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
    public static final int common_google_play_services_install_text_phone = R.string.common_google_play_services_install_text_phone;
    public static final int auth_client_needs_installation_title = R.string.auth_client_needs_installation_title;
    public static final int common_google_play_services_install_text_tablet = R.string.common_google_play_services_install_text_tablet;
    public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
    public static final int auth_client_needs_update_title = R.string.auth_client_needs_update_title;
    public static final int common_google_play_services_unsupported_title = R.string.common_google_play_services_unsupported_title;
    public static final int common_google_play_services_invalid_account_text = R.string.common_google_play_services_invalid_account_text;
    public static final int common_google_play_services_network_error_title = R.string.common_google_play_services_network_error_title;
    public static final int auth_client_needs_enabling_title = R.string.auth_client_needs_enabling_title;
    public static final int auth_client_using_bad_version_title = R.string.auth_client_using_bad_version_title;


    /**
     * State starts at 0 and the connected flag at false, and a new ServiceConnectionHandler is
     * given this instance so the handler can reach back to the record.
     */
    public ConnectionState(ConnectionManager client, String accountName){
        this.client = client;
        this.accountName = accountName;
        this.helper = new ServiceConnectionHandler(this);
        this.callbacks = new HashSet<RemoteClient<?>.Callback>();
        this.state = 0;
    }

    /**
     * Returns the value it stored, so an assignment and its use can share one expression.
     */
    public static int setState(ConnectionState connectionState, int state) {
        connectionState.state = state;
        return state;
    }

    public static ComponentName setComponentName(ConnectionState connectionState, ComponentName componentName) {
        connectionState.componentName = componentName;
        return componentName;
    }

    public static IBinder setBinder(ConnectionState connectionState, IBinder binder) {
        connectionState.binder = binder;
        return binder;
    }

    /**
     * Returns the live set rather than a copy, so changes the caller makes alter this record's
     * callbacks.
     */
    public static HashSet getCallbacks(ConnectionState connectionState) {
        return connectionState.callbacks;
    }

    private int state;

    private IBinder binder;

    private ComponentName componentName;

    public ConnectionManager client;

    private String accountName;

    private ServiceConnectionHandler helper;

    private boolean connected;

    private HashSet<RemoteClient<?>.Callback> callbacks;

    public final ComponentName getComponentName() {
        return componentName;
    }

    /**
     * Adding a callback that is already present leaves the set unchanged.
     */
    public final void addCallback(RemoteClient<?>.Callback callback) {
        this.callbacks.add(callback);
    }

    public final IBinder getBinder() {
        return binder;
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Removing a callback that was never added does nothing.
     */
    public final void removeCallback(RemoteClient<?>.Callback callback) {
        this.callbacks.remove(callback);
    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    public final boolean hasCallback(RemoteClient<?>.Callback callback) {
        return this.callbacks.contains(callback);
    }

    /**
     * This constructor leaves callbacks and helper null, so the callback methods throw
     * NullPointerException on such an instance until those fields are set.
     */
    public ConnectionState(){}

    public final boolean hasNoCallbacks() {
        return this.callbacks.isEmpty();
    }

    public final ServiceConnectionHandler getHelper() {
        return helper;
    }

    public final String getAccountName() {
        return accountName;
    }

    public final int getState() {
        return state;
    }
}
