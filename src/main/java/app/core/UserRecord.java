/*
 * A user model created either empty or wrapping a Contact.
 */
package app.core;

public class UserRecord extends UserModelBase {
    public UserRecord() {
    }

    public UserRecord(Contact user) {
        this.mUser = user;
    }
}
