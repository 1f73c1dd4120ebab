/*
 * Keeps a static in-memory cache of contacts keyed by username, filled from two sources: rows that
 * the app's sync account stores in the Contacts provider, and user records fetched from the server
 * on demand. register adds a provider observer, and each reported change restarts
 * ContactsLoadTask, whose result is merged into the cache on the main thread. fetchContacts
 * throttles requests per username and runs ContactFetchTask, whose result goes through
 * cacheContacts. Both paths end by notifying the registered ContactListener instances. contactIds
 * is written directly from the background load, so it is wrapped as a synchronized map.
 */
package app.core;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.alvatro.cyfr.contacts.ContactsSyncAdapterService;
import com.alvatro.cyfr.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Holds a map of the user's contacts.
 */
public final class ContactResolver
{
    /**
     * Interface used to see when the resolved contacts have changed
     */
    public interface ContactListener
    {
        public abstract void onContactsChanged();
    }

    // variables
    private static HashSet<ContactListener> listeners = new HashSet<ContactListener>();
    /**
     * Keyed by username. Entries are only added or replaced, never removed, so a
     * contact deleted from the provider stays cached.
     */
    private static HashMap<String, Contact> contactsByUsername = new HashMap<String, Contact>();
    // written on the load task's thread and read on the main thread
    private static Map<String, Long> contactIds = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * The most recently started load; reloadContacts cancels it if it is still running before
     * replacing it.
     */
    private static ContactsLoadTask loadTask;
    /**
     * Set after the first register call, so the observer is added to the content resolver at most
     * once.
     */
    private static boolean registered;
    /**
     * Time in milliseconds when each username was last queued for fetching, used by fetchContacts
     * to throttle requests; entries are never cleared.
     */
    private static HashMap<String, Long> lastFetchTimes = new HashMap<String, Long>();

    /**
     * Its handler uses the main looper, so onChange and the reload it triggers run on the main
     * thread.
     */
    private static ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        @Override
        public final void onChange(boolean selfChange)
        {
            reloadContacts();
        }
    };

    /**
     * Register with the Contacts content provider
     */
    public static void register(MainApplication main)
    {
        if (registered)
        {
            return;
        }
        // Passing true also reports changes to URIs below the contacts URI; the reload that
        // follows fills the cache without waiting for a first change.
        main.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                contactsObserver);
        reloadContacts();
        registered = true;
    }

    /**
     * Add a listener to listen for when contacts are updated.
     */
    public static void addListener(ContactListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Remove a previously added listener.
     */
    public static void removeListener(ContactListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Notify all listeners the contacts have been updated.
     */
    private static void notifyListeners()
    {
        for (ContactListener listener : listeners)
        {
            if (listener == null)
            {
                listeners.remove(listener);
            } else
            {
                listener.onContactsChanged();
            }
        }
    }

    /**
     * Add contacts to the HashMap
     */
    public static void cacheContacts(Contact... addedContacts)
    {
        if (addedContacts == null)
        {
            return;
        }

        for (Contact c : addedContacts)
        {
            // A contact whose username equals the signed-in user's is routed to the profile
            // instead of the cache, so this method never caches the user's own entry.
            if (c.mUsername.equals(User.getUsername()))
            {
                // the current user's own profile is stored on the User instead
                User.setProfileValues(c);
            } else
            {
                contactsByUsername.put(c.mUsername, c);
            }
        }

        // The whole array, own profile included, is handed to ContactSaveTask; nothing runs when
        // saving finishes, and listeners are notified right away rather than after the save.
        new ContactSaveTask()
        {
            @Override
            public final void onPostExecute(Object o)
            {
            }
        }.execute(new Contact[][]{addedContacts});
        notifyListeners();
    }

    /**
     * Fetches the given contacts in the background.
     */
    public static void fetchContacts(String... usernames)
    {
        ArrayList<String> toFetch = new ArrayList<String>(usernames.length);

        for (String username : usernames)
        {
            Long lastFetch = lastFetchTimes.get(username);
            // The own profile expires after 30000 ms and others after 1800000 ms; a null username
            // gets the longer window.
            int expiration = username != null && username.equals(User.getUsername()) ? 30000 : 1800000;

            // to prevent redundant calls, we put a 30 minute delay (30 seconds for user profile) on contact refreshes.
            long now = System.currentTimeMillis();
            // Example for the own profile: fetched at t=0, a call at t=20000 is skipped because
            // 20000 is not above 30000, while one at t=31000 is queued. The time is stored when
            // the request is queued, so a fetch that fails still blocks a retry until the window
            // passes.
            if (lastFetch == null || now - lastFetch > expiration)
            {
                lastFetchTimes.put(username, now);
                toFetch.add(username);
            }
        }
        // All due usernames go out in one background request; nothing starts when every username
        // was fetched recently.
        if (toFetch.size() != 0)
        {
            (new ContactFetchTask()).execute(toFetch.toArray(new String[toFetch
                    .size()]));
        }
    }

    public static boolean hasContact(String username)
    {
        return contactsByUsername.containsKey(username);
    }

    /**
     * Get the set of contact numerical ids
     */
    public static HashSet<Long> getContactIds()
    {
        // Iterating a synchronized map's values view requires holding the map's lock, otherwise
        // the load task could change it mid-copy.
        synchronized (contactIds)
        {
            return new HashSet<Long>(contactIds.values());
        }
    }

    /**
     * Gets a <code>Contact</code> object matching the given username.
     */
    public static Contact getContact(String username)
    {
        return contactsByUsername.get(username);
    }

    /**
     * Gets all cached contacts
     */
    public static ArrayList<Contact> getContacts()
    {
        // Returns a copy, so callers may modify the list without touching the cache.
        return new ArrayList<Contact>(contactsByUsername.values());
    }

    /**
     * Reloads the user contacts.
     */
    private static void reloadContacts()
    {
        // The condition reduces to a task that exists, is not already cancelled and is running;
        // such a task is interrupted so its stale result is not delivered, and a fresh load always
        // starts.
        if ((loadTask == null || (!loadTask.isCancelled() && loadTask.getStatus() == AsyncTask.Status.RUNNING))
                && loadTask != null)
        {
            loadTask.cancel(true);
        }
        loadTask = new ContactsLoadTask();
        loadTask.execute();
    }

    static final class ContactFetchTask extends AsyncTask<String, Void, Contact[]>
    {
        private ContactFetchTask()
        {
        }

        @Override
        public final Contact[] doInBackground(String... params)
        {
            return fetchUsers(params);
        }

        @Override
        public final void onPostExecute(Contact[] o)
        {
            // o is null when the fetch failed, which cacheContacts ignores.
            cacheContacts(o);
        }

        private static Contact[] fetchUsers(String... usernames)
        {
            try
            {
                Contact[] users = new Contact[usernames.length];
                for (int i = 0; i < usernames.length; i++)
                {
                    // Each request entry carries only the username; the response parsed below
                    // supplies the remaining fields.
                    users[i] = new Contact.UserBuilder().username(usernames[i]).build();
                }
                byte[] data = MainApplication.getMapper().writeValueAsBytes(users);
                // The entries are serialized to bytes with the shared mapper and sent through
                // uploadContacts, and the reply is parsed as a Contact array; any exception along
                // the way yields null.
                return MainApplication.getMapper().readValue(ContactsSyncAdapterService.uploadContacts(data),
                        Contact[].class);
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Task to load user contacts on the background thread
     */
    static final class ContactsLoadTask extends AsyncTask
    {
        /**
         * Column order fixes the indices read below: 0 is the mime type, 1 to 5 are DATA1 to
         * DATA5, 6 is the contact id and 7 is SYNC1.
         */
        private static String[] PROJECTION = new String[]{Data.MIMETYPE,
                Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
                Data.DATA5, Data.CONTACT_ID, Data.SYNC1};
        /**
         * Limits rows to raw contacts of the app's account type under the signed-in user's account
         * name that are not marked deleted; loadContacts binds the two placeholders.
         */
        private static String SELECTION = RawContacts.ACCOUNT_TYPE + " = ? AND "
                + RawContacts.ACCOUNT_NAME + " = ? AND "
                + RawContacts.DELETED + " = 0";

        private ContactsLoadTask()
        {
        }

        @Override
        public final Object doInBackground(Object[] params)
        {
            return loadContacts();
        }

        @Override
        public final void onPostExecute(Object o)
        {
            // The result is merged, not replaced, so contacts missing from this load stay cached;
            // a null result from a missing signed-in user leaves the cache and the listeners
            // untouched.
            HashMap<String, Contact> contacts = (HashMap<String, Contact>) o;
            if (contacts != null)
            {
                contactsByUsername.putAll(contacts);
                notifyListeners();
            }
        }

        /**
         * Loads raw contacts for the user account.
         */
        private static HashMap<String, Contact> loadContacts()
        {
            // Without a signed-in user there is no account name to query with.
            if (User.getUsername() == null)
            {
                return null;
            }
            HashMap<String, Contact> contacts = new HashMap<String, Contact>();

            try
            {
                Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                        RawContactsEntity.CONTENT_URI,
                        PROJECTION,
                        SELECTION,
                        new String[]{"com.alvatro.cyfr", User.getUsername()},
                        null);

                // Each cursor row is one data item, and a new builder starts whenever the contact
                // id differs from the previous row's, so rows for one contact must arrive next to
                // each other to be grouped correctly.
                Contact.UserBuilder builder = null;
                long lastId = -1;
                while (cursor.moveToNext())
                {
                    String mime = cursor.getString(0);
                    if (cursor.getLong(6) != lastId)
                    {
                        // The previous contact is finished and stored under its username, and its
                        // contact id is recorded in contactIds.
                        if (builder != null)
                        {
                            Contact contact = builder.build();
                            contacts.put(contact.mUsername, contact);
                            contactIds.put(contact.mUsername, lastId);
                        }
                        builder = new Contact.UserBuilder();
                        lastId = cursor.getLong(6);
                    }

                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        // For a structured name, DATA2 is the given name and DATA3 the family
                        // name.
                        builder.first(cursor.getString(2));
                        builder.last(cursor.getString(3));
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        // DATA1 of a phone row is the number.
                        builder.phone(cursor.getString(1));
                    } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime))
                    {
                        // Only the first photo row is kept, though a later profile row overwrites
                        // it unconditionally.
                        if (!builder.isPhotoSet())
                        {
                            builder.photo(cursor.getString(1));
                        }
                    } else if ("vnd.android.cursor.item/vnd.com.alvatro.cyfr.user".equals(mime))
                    {
                        builder.username(cursor.getString(1));
                    } else if ("vnd.android.cursor.item/vnd.com.alvatro.cyfr.profile".equals(mime))
                    {
                        // Profile rows carry points in DATA4 and a photo in DATA5.
                        builder.points(cursor.getString(4));
                        builder.photo(cursor.getString(5));
                    }
                }
                // The last contact has no later id change to flush it, so it is stored here;
                // builder stays null when the cursor returned no rows.
                if (builder != null)
                {
                    Contact contact = builder.build();
                    contacts.put(contact.mUsername, contact);
                    contactIds.put(contact.mUsername, lastId);
                }

                cursor.close();
            } catch (Exception e)
            {
                // On any failure the contacts gathered so far are returned, so a partial load
                // still reaches the cache.
                return contacts;
            }

            return contacts;
        }
    }
}
