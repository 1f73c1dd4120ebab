/*
 * On a background thread, writes each given contact into the platform contacts provider under the
 * signed-in account, one batch per contact. Each batch first deletes the raw contacts that account
 * already holds for that username. It then inserts a new raw contact with its data rows: name,
 * phone numbers, e-mail, and two rows of the app's own MIME types. A failing batch is logged and
 * the loop moves on to the next contact; the result is always null.
 */
package app.core;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.alvatro.cyfr.models.User;

import java.util.ArrayList;

/**
 * Saves app users as raw contacts of the signed-in account, replacing the ones stored before. The
 * rows are the ones ContactResolver and ContactProfileLoader read back.
 */
public abstract class ContactSaveTask extends AsyncTask<Contact[], Void, Object> {
    public static final String MIME_USER = "vnd.android.cursor.item/vnd.com.alvatro.cyfr.user";
    public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.com.alvatro.cyfr.profile";

    private static Uri asSyncAdapter(Uri uri) {
        // Marks the request as coming from a sync adapter, so deletes remove rows outright instead
        // of only flagging them.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    @Override
    protected Object doInBackground(Contact[]... params) {
        String account = User.getUsername();
        // Only the first array passed to execute is used; null entries are skipped.
        for (Contact contact : params[0]) {
            if (contact == null) {
                continue;
            }
            try {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // Matching on account type, account name and SYNC1 removes this contact's earlier
                // copy, so saving the same username twice leaves one raw contact.
                ops.add(ContentProviderOperation.newDelete(asSyncAdapter(RawContacts.CONTENT_URI))
                        .withSelection(RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND "
                                + RawContacts.SYNC1 + "=?", new String[]{User.TYPE, account, contact.mUsername})
                        .build());
                ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                        .withValue(RawContacts.ACCOUNT_TYPE, User.TYPE)
                        .withValue(RawContacts.ACCOUNT_NAME, account)
                        .withValue(RawContacts.SYNC1, contact.mUsername)
                        .build());
                Uri data = asSyncAdapter(Data.CONTENT_URI);
                // Back reference 1 takes the id produced by the raw contact insert, the second
                // operation after the delete. Reordering the first two operations would point
                // every data row at the wrong result.
                ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, 1)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.GIVEN_NAME, contact.values.mFirst)
                        .withValue(StructuredName.FAMILY_NAME, contact.values.mLast)
                        .build());
                if (contact.values.mPhone != null) {
                    // One phone row is inserted per array entry.
                    for (String phone : contact.values.mPhone) {
                        ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, 1)
                                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                .withValue(Phone.NUMBER, phone)
                                .build());
                    }
                }
                ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, 1)
                        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, contact.mUsername)
                        .build());
                // DATA1 and DATA3 both hold the username; DATA2 holds the display name as computed
                // at save time.
                ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, 1)
                        .withValue(Data.MIMETYPE, MIME_USER)
                        .withValue(Data.DATA1, contact.mUsername)
                        .withValue(Data.DATA2, contact.getDisplayName())
                        .withValue(Data.DATA3, contact.mUsername)
                        .build());
                ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, 1)
                        .withValue(Data.MIMETYPE, MIME_PROFILE)
                        .withValue(Data.DATA4, String.valueOf(contact.getPoints()))
                        .withValue(Data.DATA5, contact.values.mProfilePhoto)
                        .build());
                // Each contact's operations go in one batch, so the back references resolve inside
                // it.
                MainApplication.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
