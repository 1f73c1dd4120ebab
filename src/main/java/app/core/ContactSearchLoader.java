/*
 * Builds, off the main thread, a sectioned cursor of contacts that match a search query: app
 * contacts, extra search results not yet saved as app contacts, and device address-book contacts
 * not linked to any app contact. Each non-empty result becomes one titled section of a
 * SectionCursor, and empty ones are closed and dropped. Starting the loader, or any change in the
 * device contacts cursor, triggers a fresh load through forceLoad.
 */
package app.core;

import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import com.alvatro.cyfr.ContactActivity;
import com.alvatro.cyfr.R;

import java.util.ArrayList;
import java.util.List;

public final class ContactSearchLoader extends AsyncTaskLoader
{
	private String query;
	/**
	 * Registered on the device contacts cursor, so a change there calls onContentChanged and
	 * reloads.
	 */
	private Loader<Pair<?, ?>>.ForceLoadContentObserver observer;
	/**
	 * Extra search results supplied by the caller; when null, that section is skipped.
	 */
	private ArrayList<Contact> contacts;
	
	@Override
	public final Object loadInBackground()
	{
		String selection;
		if (query == null)
			query = "";
		// Wraps the query for the SQL LIKE match on device contact names, so "an" becomes "%an%".
		String condition = "%" + query + "%";
		ArrayList<String> titles = new ArrayList<>(2);
		ArrayList<Cursor> items = new ArrayList<>(2);
		// App contacts whose display name or username contains the query
		{
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "uid"});
			List<Contact> contacts = ContactResolver.getContacts();
			for (int i = 0; i < contacts.size(); i++)
			{
				String query = this.query.toLowerCase();
				Contact contact = contacts.get(i);
				// An empty query lists every app contact; otherwise the lowercased query must
				// occur in the display name or the username.
				if (TextUtils.isEmpty(query) || ((contact.getDisplayName().toLowerCase().indexOf(query) != -1) || (contact.mUsername.toLowerCase().indexOf(query) != -1)))
					cursor.newRow().add(-1).add(contact.getDisplayName()).add(contact.mUsername);
			}
			ContactSearchLoader.addCursor(titles, items, MainApplication.getInstance().getString(R.string.cyfr_contacts), cursor);
		}
		// Search results that are not already app contacts
		if (contacts != null)
		{
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "uid"});
			for (int i = 0; i < contacts.size(); i++)
			{
				Contact user = contacts.get(i);
				// Drops results the user already has as app contacts, so they appear only in the
				// first section.
				if (!ContactResolver.hasContact(user.mUsername))
					cursor.newRow().add(-1).add(user.getDisplayName()).add(user.mUsername);
			}
			ContactSearchLoader.addCursor(titles, items, "SEARCH RESULTS", cursor);
		}
		// Device contacts that are not linked to app contacts
		Cursor cursor;
		StringBuilder selectionBuilder = new StringBuilder("in_visible_group == 1");
		String linkedIds = TextUtils.join(",", ContactResolver.getContactIds());
		// Excludes device contacts whose ids are already linked to app contacts, so no person
		// shows twice.
		selectionBuilder.append(" AND ").append("_id NOT IN (").append(linkedIds).append(")");
		selectionBuilder.append(" AND ").append("display_name LIKE ?");
		selection = selectionBuilder.toString();
		if ((cursor = MainApplication.getInstance().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name"}, selection, new String[]{condition}, "starred DESC, display_name ASC")) != null)
		{
			// Counting the rows runs the query here on the background thread, before the cursor is
			// returned.
			cursor.getCount();
			cursor.registerContentObserver(observer);
		}
		ContactSearchLoader.addCursor(titles, items, MainApplication.getInstance().getString(R.string.noncyfr_contacts), cursor);
		SectionCursor sectionCursor = new SectionCursor(titles.toArray(new String[0]), items.toArray(new Cursor[0]));
		return new Pair<>(null, sectionCursor);
	}
	
	public ContactSearchLoader(ContactActivity contactActivity, String query, ArrayList<Contact> contacts)
	{
		super(contactActivity);
		this.query = query.toLowerCase();
		this.contacts = contacts;
		observer = new ForceLoadContentObserver();
	}
	
	@Override
	protected final void onStartLoading()
	{
		forceLoad();
	}
	
	// Adds a non-empty cursor as a section, closes an empty one
	private static void addCursor(ArrayList<String> sections, ArrayList<Cursor> cursors, String title, Cursor cursor)
	{
		if ((cursor == null) || (cursor.getCount() <= 0))
		{
			if (cursor != null)
				cursor.close();
		} else
		{
			sections.add(title);
			cursors.add(cursor);
		}
	}
	
	@Override
	public final void onContentChanged()
	{
		forceLoad();
	}
}
