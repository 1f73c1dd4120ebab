/*
 * Holds one page of chat history with a peer and stores, in a private shared-preferences file, the
 * timestamp of that page's first message, keyed by peer and page number. The two-argument
 * constructor reads this stored time back. PageResultListener saves a fetched page's messages and
 * then writes its time. getTimestamp formats the stored millis with the message date format.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PageCache extends HistoryRequest.Payload {

    public static final String CACHE_FILE = "page_cache_file";
    /**
     * Created lazily by getPrefs on first use and shared by every instance.
     */
    public static SharedPreferences sPrefs;

    private String mWith;
    private int mPage;
    private ChatMessage[] mMessages;
    protected long mTimestamp;

    public PageCache() {

    }

    public PageCache(String with, int page) {
        mWith = with;
        mPage = page;
        // Runs after mWith and mPage are set because the key is built from them; it yields 0 when
        // no time has been stored.
        mTimestamp = getTime(this);
    }

    public void setWith(String with) {
        mWith = with;
    }

    public String getWith() {
        return mWith;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getPage() {
        return mPage;
    }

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

    public void setMessages(ChatMessage[] messages) {
        mMessages = messages;
    }

    public ChatMessage[] getMessages() {
        return mMessages;
    }

    private String getCacheKey() {
        // For example, with "x" and page 3 the key is "x:3".
        return mWith + ":" + mPage;
    }

    public static SharedPreferences getPrefs() {
        if (sPrefs == null) {
            sPrefs = MainApplication.getInstance().getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    public static void setPageTime(PageCache page) {
        // Uses the first message only, so an empty or null array throws here.
        long time = page.getMessages()[0].getTimestampInMillis();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(page.getCacheKey(), time);
        // commit writes synchronously and returns only when the value is stored.
        editor.commit();
    }

    public static long getTime(PageCache page) {
        return getPrefs().getLong(page.getCacheKey(), 0L);
    }

    public static final class PageResultListener implements HistoryRequest.PayloadListener {

        @Override
        public final void onResult(BaseMessage response) {
            HistoryRequest resp = (HistoryRequest) response;
            // Responses whose payload is not a page are ignored.
            if (!(resp.getPayload() instanceof PageCache)) {
                return;
            }
            PageCache cache = (PageCache) resp.getPayload();
            ChatMessage.saveAll(cache.getMessages());
            PageCache.setPageTime(cache);
        }
    }
}
