package app.core;

/**
 * Holds the contacts that have been synced.
 */
public class UserContactsHolder extends HistoryRequest.Payload {
    /**
     * Containter for already syncd contacts
     */
    private Contact[] mUsers;

    /**
     * Sets the synced contacts
     *
     * @param users the synced contacts
     */
    public void setUsers(Contact[] users) {
        // The array is kept as given, so later changes by the caller show through getUsers.
        mUsers = users;
    }

    /**
     * Retreieves the already synced contacts
     *
     * @return Contact[]
     */
    public Contact[] getUsers() {
        // Null until setUsers has been called.
        return mUsers;
    }

    /**
     * Does nothing with the given contacts
     *
     * @param users the contacts
     */
    private static void updateContacts(Contact[] users) {
    }

    /**
     * A container for a contact model
     *
     */
    public static final class Contact {
        public String contactId;
        public String lastName;
        public String uid;
        public String firstName;
        /**
         * Arrays, since a contact can hold several addresses and numbers.
         */
        public String[] email;
        public String[] phone;
    }
}
