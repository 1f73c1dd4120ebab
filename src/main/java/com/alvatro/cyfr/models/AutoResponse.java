package com.alvatro.cyfr.models;

import android.net.Uri;
import android.text.format.Time;

public class AutoResponse {
    public static final String PATH = "/responses";

    public static final Uri CONTENT_URI = Uri.parse("content://com.alvatro.cyfr" + PATH);

    public static final String _ID = "_id";
    public static final String RESPONSE = "response";
    public static final String TIMESTAMP = "timestamp";

    private String mResponse;
    /**
     * Set at construction to the current time in epoch milliseconds.
     */
    protected long mTimestamp = new Time(Time.TIMEZONE_UTC) {{
        setToNow();
    }}.toMillis(false);


    public AutoResponse(String response) {
        mResponse = response;
    }
}
