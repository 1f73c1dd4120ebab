/*
 * Sends a JSON body holding the first string argument under "email" to an address built from two
 * string resources. It hands back the whole reply text.
 */
package app.core;

import android.os.AsyncTask;

import com.alvatro.cyfr.R;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Password reset: POSTs the e-mail to the reset endpoint and returns the reply body, or null when
 * the request fails.
 */
abstract class AsyncTaskBase extends AsyncTask<String, Void, Object> {

	@Override
	protected Object doInBackground(String... emails) {
		try {
			MainApplication app = MainApplication.getInstance();
			HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.server_url)
					+ app.getString(R.string.reset_password)).openConnection();
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(new JSONObject().put("email", emails[0]).toString().getBytes("UTF-8"));
			out.close();
			// Integer division by 100 keeps only the status class, so any code from 200 to 299
			// passes, while a 404 gives 4 and returns null.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			// The "\\A" delimiter matches only at the start of the input, so a single next()
			// returns the entire body, and an empty body yields "".
			Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			return body.hasNext() ? body.next() : "";
		} catch (Exception e) {
			return null;
		}
	}
}
