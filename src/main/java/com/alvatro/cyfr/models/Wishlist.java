/*
 * Represents one wishlist entry and keeps it in step between a local content provider table at
 * CONTENT_URI and a server endpoint built from string resources. Entries come in from the server
 * through FetchTask, which parses the whole list and bulk inserts it. They go out through SaveTask
 * and DeleteTask, which send POST, PUT or DELETE with HTTP Basic credentials from User and then
 * write or remove the local row. Reminder time and the on/off flag are marked @JsonIgnore, so they
 * live only locally and are copied from the existing row whenever server data replaces an entry.
 * The class is also Parcelable, so entries can be passed between components.
 */
package com.alvatro.cyfr.models;

import com.squareup.okhttp.OkHttpClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alvatro.cyfr.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import app.core.MainApplication;
import app.core.Base64Util;
import app.core.MessageProvider;

public class Wishlist implements Parcelable {

	/**
	 * Shape of the fetch response; FetchTask uses only mItems, and a null array means nothing is
	 * saved.
	 */
	public static class TopLevel {
		public String mUid;
		public Wishlist[] mItems;		
	}

	public static final String PATH = "/wishlist";
	
	public static final String ALARM_ACTION = "com.alvatro.cyfr.models.Wishlist.alarm_action";
	/**
	 * Column names of the local table, used for cursor mapping, ContentValues and selections.
	 */
	public static final String _ID = "_id";
	public static final String SERVERID = "serverid";
	public static final String TITLE = "title";
	public static final String RECIPIENT = "recipient";
	public static final String OCCASION = "occasion";
	public static final String REMINDER = "reminder";
	public static final String ONOFF = "onoff";
	
	/**
	 * Rebuilds entries through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Wishlist> CREATOR = new Parcelable.Creator<Wishlist>() {
		@Override
		public Wishlist createFromParcel(Parcel in) {
			return new Wishlist(in);
		}

		@Override
		public Wishlist[] newArray(int size) {
			return new Wishlist[size];
		}
	};

	public static final Uri CONTENT_URI = Uri.parse(
			"content://com.alvatro.cyfr" + PATH);

	/**
	 * Selection that matches rows by server id; it takes one argument.
	 */
	public static final String QUERY_BY_ID = SERVERID + " = ?";

	/**
	 * One client shared by all three tasks.
	 */
	private static OkHttpClient client = new OkHttpClient();

	/**
	 * Local row id; it stays -1 until save inserts the entry and reads the new id back from the
	 * returned uri.
	 */
	private int mId = -1;
	/**
	 * Server-assigned id. When it is empty or null the server has not created the entry yet, so
	 * SaveTask sends POST instead of PUT and DeleteTask skips the server.
	 */
	private String mServerId;
	private String mName;
	private String mFor;
	private String mOccasion;
	/**
	 * -1 when no reminder is set.
	 */
	private long mReminder = -1;
	private boolean mOnOff;

	public Wishlist() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later field. The flag travels as an int, with 1 meaning true.
	 */
	private Wishlist(Parcel in) {
		mId = in.readInt();
		mServerId = in.readString();
		mName = in.readString();
		mFor = in.readString();
		mOccasion = in.readString();
		mReminder = in.readLong();
		mOnOff = (in.readInt() == 1);
	}

	public void setItemId(String id) {
		mServerId = id;
	}

	@JsonIgnore
	public String getServerId() {
		return mServerId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setFor(String recipient) {
		mFor = recipient;
	}

	public String getFor() {
		return mFor;
	}

	public void setOccasion(String occasion) {
		mOccasion = occasion;
	}

	public String getOccasion() {
		return mOccasion;
	}

	@JsonIgnore
	public void setReminder(long time) {
		mReminder = time;
	}

	@JsonIgnore
	public long getReminder() {
		return mReminder;
	}

	@JsonIgnore
	public void setOnOff(boolean onOff) {
		mOnOff = onOff;
	}

	@JsonIgnore
	public boolean getOnOff() {
		return mOnOff;
	}

	/**
	 * Returns null when MessageProvider.hasRows reports no rows. Otherwise it maps each column of
	 * the current row by name, using its position in getColumnNames as the index, so any
	 * projection works and unknown columns are ignored.
	 */
	public static Wishlist fromCursor(Cursor cursor) {
		Wishlist item = null;

		if (MessageProvider.hasRows(cursor)) {
			item = new Wishlist();

			int colIndex = 0;
			for (String col : cursor.getColumnNames()) {
				item.setByCursorColumn(cursor, col, colIndex++);
			}
		}
		return item;
	}

	/**
	 * Columns absent from the cursor leave their field at its default; onoff is read as an int
	 * where 1 means true.
	 */
	@JsonIgnore
	protected void setByCursorColumn(Cursor cursor, String column, int colIndex) {
		if (column.equals(_ID)) {
			mId = cursor.getInt(colIndex);
		} else if (SERVERID.equals(column)) {
			mServerId = cursor.getString(colIndex);
		} else if (TITLE.equals(column)) {
			mName = cursor.getString(colIndex);
		} else if (RECIPIENT.equals(column)) {
			mFor = cursor.getString(colIndex);
		} else if (OCCASION.equals(column)) {
			mOccasion = cursor.getString(colIndex);
		} else if (REMINDER.equals(column)) {
			mReminder = cursor.getLong(colIndex);
		} else if (ONOFF.equals(column)) {
			mOnOff = cursor.getInt(colIndex) == 1;
		}
	}

	@JsonIgnore
	public ContentValues getContentValues() {
		// _ID is left out; save carries it in the update uri or reads it back from the insert.
		ContentValues values = new ContentValues();
		values.put(SERVERID, mServerId);
		values.put(TITLE, mName);
		values.put(RECIPIENT, mFor);
		values.put(OCCASION, mOccasion);
		values.put(REMINDER, mReminder);
		values.put(ONOFF, mOnOff);

		return values;
	}

	/**
	 * Inserts when mId is -1 and keeps the new id so later saves update instead; otherwise it
	 * updates the row at CONTENT_URI/mId.
	 */
	public void save() {
		ContentValues holder = getContentValues();
		if (mId == -1) {
			Uri result = MainApplication.getInstance().getContentResolver().insert(
					CONTENT_URI, holder);
			try {
				mId = (int) ContentUris.parseId(result);
			} catch (Exception e) {
				// id stays -1 when the insert gave no usable uri
			}
		} else {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, mId);
			MainApplication.getInstance().getContentResolver().update(
					uri, holder, null, null);
		}
	}

	/**
	 * Returns the entry for the first row whose server id matches, or null; the cursor is closed
	 * before returning.
	 */
	public static Wishlist byServerId(final String serverId)
	{
		Wishlist item = null;
		Cursor cursor = MainApplication.getInstance().getContentResolver().query(
				CONTENT_URI,
				null, 
				QUERY_BY_ID,
				new String[]{ serverId },
				null);
		if (cursor.moveToFirst()) {
			item = fromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	/**
	 * Deletes the row by its local id; an entry never saved still has mId -1.
	 */
	public static void delete(final Wishlist item) {
		Uri uri = ContentUris.withAppendedId(CONTENT_URI, item.mId);
		MainApplication.getInstance().getContentResolver().delete(
				uri,
				_ID + " = ?",
				new String[]{ "" + item.mId });
	}

	/**
	 * For each incoming item, looks up its existing row by server id and copies reminder (column
	 * 1) and on/off (column 2) from it, so a refresh from the server does not reset these
	 * local-only values; items with no row keep -1 and false. The items are changed in place, then
	 * all rows go to the provider in a single bulkInsert.
	 */
	public static void saveBulk(final Wishlist[] items) {
		ContentValues[] ins = new ContentValues[items.length];
		for(int i = 0; i < items.length; i++) {
			Cursor cursor = MainApplication.getInstance().getContentResolver().query(
					CONTENT_URI,
					new String[]{_ID, REMINDER, ONOFF}, 
					QUERY_BY_ID,
					new String[]{items[i].getServerId()},
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					items[i].mReminder = cursor.getLong(1);
					items[i].mOnOff = cursor.getInt(2) == 1;
				}
				cursor.close();
			}
			ins[i] = items[i].getContentValues();
		}

		MainApplication.getInstance().getContentResolver().bulkInsert(
				CONTENT_URI,
				ins);
	}

	public static class FetchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String result = httpGet();
				Wishlist[] items = MainApplication.getMapper().readValue(
						result, Wishlist.TopLevel.class).mItems;

				// Save all to the database
				if (items != null) {
					Wishlist.saveBulk(items);
				}			
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * GETs the list URL with Basic credentials; any status other than 200 throws, and
		 * otherwise the whole body is returned as text.
		 */
		private static String httpGet() throws IOException {
			String sUrl = MainApplication.getInstance().getString(R.string.server_url) +
					MainApplication.getInstance().getString(R.string.wishlist_sync);
			URL url = new URL(sUrl);
			HttpURLConnection connection = client.open(url);

			InputStream in = null;

			try {
				connection.addRequestProperty("Authorization", "Basic " +
						Base64Util.encode(User.getAuthenticationString().getBytes()));
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Unexpected HTTP response: " + connection.getResponseCode()
							+ " " + connection.getResponseMessage());
				}
				in = connection.getInputStream();
				return convertStreamToString(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}

	/**
	 * Server first, then local. The row is removed locally only when the server answers 200 or
	 * 404, so an item already gone remotely is still cleaned up, or when it has no server id and so
	 * skips the server. Any failure keeps the local row.
	 */
	public static class DeleteTask extends AsyncTask<Wishlist, Void, Void> {

		@Override
		protected Void doInBackground(Wishlist... params) {
			try {
				// Only the first argument is used.
				httpDelete(params[0]);
				
				Wishlist.delete(params[0]);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			

		}

		private static void httpDelete(Wishlist w) throws IOException {
			String sUrl = MainApplication.getInstance().getString(R.string.server_url) +
					MainApplication.getInstance().getString(R.string.wishlist_sync);

			// a wishlist the server never created has nothing to delete there
			if (TextUtils.isEmpty(w.mServerId)) {
				return;
			}
			// The server id becomes a path segment, e.g. base + "/abc".
			sUrl += "/" + w.mServerId;

			URL url = new URL(sUrl);
			HttpURLConnection connection = client.open(url);

			connection.addRequestProperty("Authorization", "Basic " +
					Base64Util.encode(User.getAuthenticationString().getBytes()));

			connection.setRequestMethod("DELETE");			

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && 
					connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
				throw new IOException("Unexpected HTTP response: " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
			}			
		}
	}

	/**
	 * Declared abstract, so it must be subclassed to be run. The result is the saved entry, or
	 * null if anything failed.
	 */
	public static abstract class SaveTask extends AsyncTask<Wishlist, Void, Wishlist> {
		@Override
		protected Wishlist doInBackground(Wishlist... params) {
			Wishlist result = null;

			try {
				String serverResult = httpPostPut(params[0]);

				// For a new entry the server reply is parsed for its server-assigned fields, and
				// reminder and flag are copied from the argument because they were not part of the
				// JSON.
				if (TextUtils.isEmpty(params[0].getServerId())) {
					result = MainApplication.getMapper().readValue(
							serverResult, Wishlist.class);
					result.mReminder = params[0].mReminder;
					result.mOnOff = params[0].mOnOff;
				} else {
					result = params[0];					
				}

				if (result != null) {
					result.mId = params[0].mId;	// keep the local row id
					// An mId of -1 inserts a new row; any other value updates the existing one.
					result.save();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		private static String httpPostPut(Wishlist w) throws IOException {
			String sUrl = MainApplication.getInstance().getString(R.string.server_url) +
					MainApplication.getInstance().getString(R.string.wishlist_sync);

			// A server id means the entry exists there, so the request is a PUT to base/id;
			// otherwise it is a POST to base.
			boolean isPut = !TextUtils.isEmpty(w.getServerId());
			if (isPut) {
				sUrl += "/" + w.mServerId;
			}

			URL url = new URL(sUrl);
			HttpURLConnection connection = client.open(url);
			OutputStream os = null;
			InputStream in = null;

			try {
				connection.addRequestProperty("Authorization", "Basic " +
						Base64Util.encode(User.getAuthenticationString().getBytes()));

				connection.setDoOutput(true);
				connection.setRequestMethod(isPut ? "PUT" : "POST");
				os = connection.getOutputStream();
				// The body is the JSON form of w, which leaves out the @JsonIgnore fields.
				os.write(MainApplication.getMapper().writeValueAsBytes(w));
				os.flush();
				os.close();

				// Both 200 and 201 count as success.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK &&
						connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
					throw new IOException("Unexpected HTTP response: " + connection.getResponseCode()
							+ " " + connection.getResponseMessage());
				}

				in = connection.getInputStream();
				return convertStreamToString(in);
			} finally {
				if (os != null) {
					os.close();
				}
				if (in != null) {
					in.close();
				}
			}
		}
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match the Parcel constructor.
		out.writeInt(mId);
		out.writeString(mServerId);
		out.writeString(mName);
		out.writeString(mFor);
		out.writeString(mOccasion);
		out.writeLong(mReminder);
		out.writeInt(mOnOff ? 1 : 0);
	}

	/**
	 * "\\A" matches only at the start of input, so next() returns the whole stream as one token;
	 * an empty stream has no token and yields "". Bytes are decoded with the platform default
	 * charset.
	 */
	private static String convertStreamToString(InputStream is) {
        try {
            return new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            return "";
        }
    }
}
