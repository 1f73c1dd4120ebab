/*
 * Loads a Contact profile for one username off the main thread. The signed-in user's own name
 * returns User.getProfile() directly. Any other name is looked up in the contacts provider's
 * raw-contact data rows, which are assembled row by row through Contact.UserBuilder. A content
 * observer on the result cursor forces a reload when those rows change, and each start of loading
 * forces a fresh query.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.alvatro.cyfr.models.User;

public final class ContactProfileLoader extends AsyncTaskLoader {

	private String username;

	/**
	 * Created in the constructor and registered on the query's cursor; a change notification calls
	 * forceLoad on this loader.
	 */
	private Loader<Contact>.ForceLoadContentObserver observer;

	/**
	 * Column order fixes the indices read in loadInBackground: 0 is the mime type, 1 to 4 are
	 * DATA1 to DATA4, 5 is DATA6 and 6 is the contact id.
	 */
	private static String[] PROJECTION = {
			ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.DATA1,
			ContactsContract.Data.DATA2,
			ContactsContract.Data.DATA3,
			ContactsContract.Data.DATA4,
			ContactsContract.Data.DATA6,
			ContactsContract.RawContactsEntity.CONTACT_ID
	};

	/**
	 * Binds, in order, the app's account type, the signed-in username as account name and the
	 * profile's username in sync1; deleted rows are skipped.
	 */
	private static String SELECTION =
			"account_type = ? AND account_name = ? AND sync1 = ? AND deleted = 0";


	@Override
	public final Object loadInBackground() {

		// With no signed-in user there is no account to search, so the result is null.
		if(User.getUsername() == null) return null;

		if (username.equals(User.getUsername())) {
			return User.getProfile();
		}

		ContentResolver resolver = MainApplication.getInstance().getContentResolver();
		Cursor contacts = resolver.query(
						ContactsContract.RawContactsEntity.CONTENT_URI,
						PROJECTION,
						SELECTION,
						new String[]{
								"com.alvatro.cyfr",
								User.getUsername(),
								username
						},
						null
		);

		// Fields with no matching row are never set on the builder, so an empty or null cursor
		// still yields a Contact carrying only the username.
		Contact.UserBuilder userBuilder = new Contact.UserBuilder();
		userBuilder.username(username);

		while(contacts != null) {
			// runs the query before the observer is attached
			contacts.getCount();
			contacts.registerContentObserver(observer);

			while (contacts.moveToNext()) {

				String mimeType = contacts.getString(0);

				// For structured names DATA2 holds the given name and DATA3 the family name; for
				// phones DATA1 holds the number.
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					userBuilder.first(contacts.getString(2));
					userBuilder.last(contacts.getString(3));
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					userBuilder.phone(contacts.getString(1));
				} else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// For example, contact id 42 gives the contacts URI with /42 appended, which
					// is stored as the photo string.
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.getLong(6));
					userBuilder.photo(uri.toString());
				} else if ("vnd.android.cursor.item/vnd.com.alvatro.cyfr.profile".equals(mimeType)) {
					DatabaseUtils.dumpCursor(contacts);
					userBuilder.points(contacts.getString(4));
				}
			}
			break;
		}

		if(contacts != null) {
			contacts.close();
		}

		return userBuilder.build();
	}


	public ContactProfileLoader(NavActivity activity, String username) {
		super(activity);
		this.username = username;
		observer = new ForceLoadContentObserver();
	}

	@Override
	protected final void onStartLoading() {
		forceLoad();
	}

	@Override
	public final void onReset() {
		stopLoading();
	}
}
