/*
 * Syncs device contacts with the server through an Android sync adapter. Binding returns the
 * binder of one shared SyncAdapter. Its onPerformSync walks the raw contact data, builds one
 * Contact per e-mail address of each contact that is in a visible group or in no group, and
 * serialises them with the app's mapper. uploadContacts posts those bytes with Basic
 * authentication and returns the response body. The reply is read back as a Contact array and
 * passed to ContactSaveTask.
 */
package com.alvatro.cyfr.contacts;

import com.squareup.okhttp.OkHttpClient;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

import app.core.MainApplication;
import app.core.Contact;
import app.core.Base64Util;
import app.core.ContactSaveTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Service to handle contact sync. It instantiates the sync adapter and
 * returns its IBinder.
 */
public class ContactsSyncAdapterService extends Service {
  /**
   * Created on first bind and reused by every later bind for the life of the process.
   */
  private static SyncAdapter syncAdapter = null;
  /**
   * The cursor reads use these positions: 0 is mimetype, 1 is data1 (the e-mail address or group
   * row id), 2 and 3 are name parts, 6 is contact_id.
   */
  private static String[] projection = {"mimetype", "data1", "data2", "data3", "data4", "data6", "contact_id"};

  @Override
  public IBinder onBind(Intent intent) {
    if (syncAdapter == null)
      syncAdapter = new SyncAdapter(this);
    return syncAdapter.getSyncAdapterBinder();
  }

    private static OkHttpClient connectionFactory = new OkHttpClient();


    public static String uploadContacts(byte[] requestBody) throws IOException {
        // The two strings are joined directly, so any separator must already be part of one of
        // them.
        URL url = new URL(MainApplication.getInstance().getString(R.string.server_url) +
                MainApplication.getInstance().getString(R.string.contact_sync));
        HttpURLConnection connection = connectionFactory.open(url);

        InputStream in = null;
        OutputStream out = null;

        try {
            // The credential is the Base64 of the authentication string's bytes in the platform
            // default charset.
            connection.addRequestProperty("Authorization",
                    "Basic " + Base64Util.encode(User.getAuthenticationString().getBytes()));

            // Enabling output makes HttpURLConnection send a POST instead of its default GET.
            connection.setDoOutput(true);
            out = connection.getOutputStream();
            out.write(requestBody);
            out.flush();
            out.close();

            // Any status other than 200, including other 2xx codes, becomes an IOException for the
            // caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected HTTP response: "
                        + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }

            in = connection.getInputStream();
            return readStream(in);
        } finally {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
        }
    }

    // Reads the whole stream; an empty stream gives "".
    private static String readStream(InputStream is) {
        try {
            // "\\A" matches only at the start of input, so the single token is the entire stream.
            return new java.util.Scanner(is).useDelimiter("\\A").next();
        } catch (java.util.NoSuchElementException e) {
            return "";
        }
    }

  /**
   * Define a sync adapter for the app.
   * <p>
   * <p>This class is instantiated in {@link ContactsSyncAdapterService}.
   */
  static final class SyncAdapter extends AbstractThreadedSyncAdapter {
    private ContactsSyncAdapterService service;

    public SyncAdapter(ContactsSyncAdapterService service) {
      // With autoInitialize true, sync requests flagged for initialisation are handled by marking
      // the account syncable, without calling onPerformSync.
      super(service, true);
      this.service = service;
    }

    /**
     * Uploads the e-mail addresses of the contacts in visible groups and
     * saves the contacts returned by the server.
     *
     * @param account    the account that should be synced
     * @param extras     SyncAdapter-specific parameters
     * @param authority  the authority of this sync request
     * @param provider   a ContentProviderClient that points to the ContentProvider for this authority
     * @param syncResult the result of this sync
     */
    @Override
    public void onPerformSync(android.accounts.Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

      ContentResolver resolver = MainApplication.getInstance().getContentResolver();

      ArrayList<Contact> contacts = new ArrayList<>();

      HashSet<Integer> groups = new HashSet<Integer>();

      // Collects the row ids of visible groups, to test group membership rows against below.
      Cursor groupsCursor = resolver.query(
              ContactsContract.Groups.CONTENT_URI,
              new String[]{ContactsContract.Groups._ID},
              ContactsContract.Groups.GROUP_VISIBLE + " <> 0", null, null);
      // If the groups query returns null, nothing is read, uploaded or saved.
      if (groupsCursor != null) {
        while (groupsCursor.moveToNext())
          groups.add(groupsCursor.getInt(0));
        groupsCursor.close();

        // Sorting by contact_id keeps each contact's rows adjacent, so a change of id marks the
        // end of one contact.
        Cursor cursor = resolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, projection, null, null,
                ContactsContract.RawContactsEntity.CONTACT_ID);

        // nonGrouped stays 1 until a membership row is seen; groupedResult becomes 1 when one
        // points at a visible group. A contact only in a hidden group ends with both at 0 and is
        // dropped.
        int cid = 0;
        int groupedResult = 0;
        int nonGrouped = 1;
        Contact currentContact = null;
        ArrayList<String> emails = new ArrayList<>();

        while (cursor.moveToNext()) {
          // Flushes the finished contact as one Contact per e-mail. For example, two addresses
          // give two entries, and a contact with no address adds nothing.
          if (cid != cursor.getInt(6)) {
            if (currentContact != null && (groupedResult != 0 || nonGrouped != 0))
              for (String email : emails) {
                currentContact.mUsername = email;
                contacts.add(currentContact);
                // A fresh object after each add keeps the list entries distinct; the spare one is
                // dropped at the next reset.
                currentContact = new Contact();
              }
            cid = cursor.getInt(6);
            currentContact = new Contact();
            emails.clear();
            groupedResult = 0;
            nonGrouped = 1;
          }

          String mimeType = cursor.getString(0);
          if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String firstName = cursor.getString(2);
            String lastName = cursor.getString(3);
          } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String email = cursor.getString(1);
            emails.add(email);
          } else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
            nonGrouped = 0;
            // After one visible match, further membership rows are skipped.
            if (groupedResult != 0)
              continue;
            int gid = cursor.getInt(1);
            if (groups.contains(gid))
              groupedResult = 1;
          }
        }
        // The last contact has no following id change, so it is flushed here.
        if (currentContact != null && (groupedResult != 0 || nonGrouped != 0))
          for (String email : emails) {
            currentContact.mUsername = email;
            contacts.add(currentContact);
            currentContact = new Contact();
          }
        cursor.close();
        Contact[] contactsArray = contacts.toArray(new Contact[0]);
        try {
          // Any failure in serialising, uploading, a non-200 reply or parsing is printed and ends
          // the sync, with syncResult left untouched.
          byte[] requestData = MainApplication.getMapper().writeValueAsBytes(contactsArray);
          String response = uploadContacts(requestData);
          Contact[] contactData = MainApplication.getMapper().readValue(response, Contact[].class);
          if (contactData != null)
            new ContactSaveTask() {
                @Override
                public void onPostExecute(Object result) {

                }
            }.execute(new Contact[][]{contactData});

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }
}
