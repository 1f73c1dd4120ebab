/*
 * History-request payload that carries a conversation partner and the time up to which messages
 * with that partner have been read. It also holds static storage for these times: a static
 * in-memory map backed by SharedPreferences, keyed by the current username and the partner. find
 * loads a value lazily on first use, and save only moves a stored value forward, then posts the
 * saved object on the event bus. setFor builds a "set" request stamped with the current time, and
 * query builds a "get" request whose listener saves the returned payload.
 */
package app.core;

import android.content.SharedPreferences;

import com.alvatro.cyfr.models.User;

import java.util.HashMap;

/**
 * For persisting read to disk
 */
public class ReadTimestamp extends HistoryRequest.Payload {
	private String mWith;
	private long mTimestamp;
	private static HashMap<String, Long> sCache = new HashMap<String, Long>();
	
	public ReadTimestamp() {
	}
	
	public ReadTimestamp(String to) {
		mWith = to;
	}
	
	public ReadTimestamp(String to, long timestamp) {
		mWith = to;
		mTimestamp = timestamp;
	}
	
	public void setWith(String with) {
		mWith = with;
	}
	
	public String getWith() {
		return mWith;
	}
	
	public void setTimestamp(String timestamp) {
		mTimestamp = BaseMessage.parseTimestamp(timestamp);
	}
	
	/**
	 * Formats the stored millisecond timestamp with the same BaseMessage formatter that
	 * setTimestamp's parser reads, and throws if that formatter cannot print.
	 */
	public String getTimestamp() {
		DateFormatter formatter = BaseMessage.DTF;
		FixedInstant instant = new FixedInstant(mTimestamp);
		DateTimePrinter printer = formatter.printer;
		if (printer == null) {
			throw new UnsupportedOperationException("Printing not supported");
		}
		StringBuffer buffer = new StringBuffer(printer.estimatePrintedLength());
		formatter.printTo(buffer, instant);
		return buffer.toString();
	}
	
	public static void save(ReadTimestamp readTimestamp) {
		String key = key(readTimestamp.mWith);
		// Only a newer timestamp is saved: with 500 stored, an incoming 400 or 500 writes nothing
		// and posts nothing. find also loads the cache entry first.
		if (find(readTimestamp.mWith) < readTimestamp.mTimestamp) {
			SharedPreferences prefs = PageCache.getPrefs();
			sCache.put(key, readTimestamp.mTimestamp);
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key, readTimestamp.mTimestamp);
			// commit writes to disk synchronously on the calling thread.
			edit.commit();
			
			MainApplication.eventBus.post(readTimestamp);
		}
	}
	
	private static String key(String with) {
		// The key includes the logged-in username, so different accounts on the device keep
		// separate read times for the same partner.
		return User.getUsername() + ":" + with + ":readto";
	}
	
	public static long find(String with) {
		String key = key(with);
		if (!sCache.containsKey(key)) {
			SharedPreferences prefs = PageCache.getPrefs();
			// A partner with no stored value reads as 0, so the first save with any positive
			// timestamp goes through.
			long readTimestamp = prefs.getLong(key, 0);
			sCache.put(key, readTimestamp);
		}
		
		return sCache.get(key);
	}
	
	public static HistoryRequest setFor(String with) {
		HistoryRequest request = new HistoryRequest();
		request.setFrom(User.getUsername());
		request.setType("set");
		request.setPayload(new ReadTimestamp(with, System.currentTimeMillis()));
		return request;
	}
	
	public static HistoryRequest query(String with) {
		HistoryRequest request = new HistoryRequest();
		request.setFrom(User.getUsername());
		request.setType("get");
		request.setPayload(new ReadTimestamp(with));
		request.setResultListener(new ReadTimestampListener());
		return request;		
	}
	
	public static final class ReadTimestampListener 
			implements HistoryRequest.PayloadListener
	{

		@Override
		public void onResult(BaseMessage result)
		{
			HistoryRequest r = (HistoryRequest)result;
			// Replies that carry another payload type are ignored.
			if (!(r.getPayload() instanceof ReadTimestamp))
			{
				return;
			}
			
			ReadTimestamp.save((ReadTimestamp)r.getPayload());
		}
		
	}
}
