/*
 * Background task that uploads the chosen photo file as the signed-in user's avatar.
 * ProfileEditorActivity starts it with the photo path; doInBackground streams the file bytes in a
 * POST and returns the URL from the JSON reply or null. onPostExecute runs on the main thread:
 * null or empty shows an error dialog, otherwise the URL is stored in User and the activity
 * continues or finishes.
 */
package app.core;

import android.text.TextUtils;

import com.alvatro.cyfr.ConversationActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

import android.content.Intent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

final class UploadAvatarTask extends BaseAsyncTask {

    /**
     * Used both for string resources during the upload and for the callbacks once it completes.
     */
    private ProfileEditorActivity activity;

    UploadAvatarTask(ProfileEditorActivity activity) {
        this.activity = activity;
    }

    /**
     * POSTs the photo at the given path as the signed-in user's avatar and returns the avatar URL
     * from the JSON reply, or null on any failure.
     */
    @Override
    protected final Object doInBackground(String... paths) {
        try {
            File file = new File(paths[0]);
            // Content type is guessed from the file extension; null when unknown, and then
            // octet-stream is sent.
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.server_url)
                    + activity.getString(R.string.image_upload_avatar)).openConnection();
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", mime != null ? mime : "application/octet-stream");
            // Basic authorization header built from the base64 of User's authentication string.
            connection.addRequestProperty("Authorization", "Basic " + Base64Util.encode(User.getAuthenticationString().getBytes()));
            connection.setDoOutput(true);
            // Declares the body length up front so it streams without buffering; the bytes written
            // must total exactly the file size.
            connection.setFixedLengthStreamingMode((int) file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            // Any non-2xx status fails, e.g. 404 / 100 = 4.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            // The "\A" delimiter makes the scanner return the whole body as one token; an empty
            // body gives "", which JSONObject rejects.
            Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(body.hasNext() ? body.next() : "").getString("url");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onPostExecute(Object o) {
        String response = (String) o;
        // Null or empty means failure; showErrorDialog also removes the progress dialog.
        if (TextUtils.isEmpty(response)) {
            activity.showErrorDialog(R.string.error_uploading);
        } else {
            activity.dismissProgressDialog();
            User.setAvatarUrl(response);
            // Only a registration continues to conversations; in profile mode the screen just
            // closes back to its caller.
            if (!activity.profileMode) {
                Intent newIntent = new Intent(activity, ConversationActivity.class);
                newIntent.putExtra("registering", !activity.profileMode);
                activity.startActivity(newIntent);
            }
            activity.getMixPanel().track("Successful avatar upload", null);
            activity.finish();
        }

    }

}
