package app.core;

/**
 * Authentication payload: the password goes out, the stored profile comes back in "user".
 */
public class UserModelBase extends HistoryRequest.Payload {
    protected Contact mUser;
    private String mPassword;

    public UserModelBase() {
    }

    public UserModelBase(String password) {
        mPassword = password;
    }

    public Contact getUser() {
        return mUser;
    }

    public void setUser(Contact user) {
        mUser = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
