/*
 * Background task that uploads the card attachments of one chat message still flagged
 * needsUploaded, front side first, then back. Each file, re-encoded first if it is an image, is
 * POSTed with Basic authentication, and the server URL read from the JSON reply replaces the
 * attachment's local path. After each successful upload the message is saved. Progress goes out on
 * the application event bus as UploadProgress events. The bus registration made in doInBackground
 * is undone in onPostExecute, after a final EMPTY event. Failures stop the run with a null result,
 * setting error state -2 or deleting the message on a 4xx reply.
 */
package app.core;

import com.squareup.okhttp.OkHttpClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatImageUploader extends AsyncTask<ChatMessage, ChatImageUploader.UploadProgress, ChatMessage> {
    /**
     * Shared by every instance and used only to open the upload connection.
     */
    private final static OkHttpClient connectionOpener = new OkHttpClient();

    /**
     * Resolved when the task is constructed, by joining two string resources.
     */
    private String uploadUrl = MainApplication.getInstance().getString(R.string.server_url) + MainApplication.getInstance().getString(R.string.image_upload_chat);

    @Override
    protected ChatMessage doInBackground(ChatMessage... messages) {
        ChatMessage message = messages[0];

        // Paired with the unregister in onUploadFinished. That runs from onPostExecute after this
        // method returns, including when it returns null.
        MainApplication.eventBus.register(this);

        int index = 0;
        // Only the first message is handled, and its payload must be a Card. A failed cast here
        // happens outside the try blocks and is not caught.
        Card card = ((Card) message.getPayload());
        Card.Attachment[] fronts = card.getAttachments(Card.Side.FRONT);
        Card.Attachment[] backs = card.getAttachments(Card.Side.BACK);

        // index counts across the front and back together. A card with 2 front and 1 back
        // attachment needing upload reports 1 of 3, 2 of 3, then 3 of 3.
        int total = countNeedsUpload(fronts) + countNeedsUpload(backs);

        for(Card.Attachment attachment : fronts) {
            if(attachment.needsUploaded) {
                index++;
                try {
                    // On success uri changes from the local file path to the server URL. A null
                    // result means the file was empty or the server rejected it, and the task
                    // stops without uploading the rest.
                    attachment.uri = uploadAttachment(message, attachment, index, total);

                    if(attachment.uri == null) {
                        return null;
                    }

                    attachment.needsUploaded = false;
                    // Saving after each attachment keeps finished uploads recorded, so a later
                    // failure does not lose them.
                    message.save(MainApplication.getInstance());
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    // Any exception or out-of-memory error marks the message with error state -2
                    // and abandons the remaining attachments.
                    ChatMessage.setErrorStateForID(message.getLocalId(), -2);
                    return null;
                }
            }
        }

        for(Card.Attachment attachment : backs) {
            if(attachment.needsUploaded) {
                index++;
                try {
                    attachment.uri = uploadAttachment(message, attachment, index, total);

                    if(attachment.uri == null) {
                        return null;
                    }

                    attachment.needsUploaded = false;
                    message.save(MainApplication.getInstance());
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    ChatMessage.setErrorStateForID(message.getLocalId(), -2);
                    return null;
                }
            }
        }

        // Reached only when every flagged attachment has uploaded; clears the error state and sets
        // status 0.
        ChatMessage.setErrorStateForID(message.getLocalId(), 0);

        message.setStatus(0);
        return message;
    }

    private static int countNeedsUpload(Card.Attachment[] attachments) {
        int total = 0;
        for(Card.Attachment attachment : attachments) {
            if(attachment.needsUploaded) {
                total++;
            }
        }

        return total;
    }

    private String uploadAttachment(ChatMessage message, Card.Attachment attachment, int index, int total) throws IOException, JSONException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The declared type is sent as Content-Type, with a generic binary type when it is
            // absent. The raw mimeType, possibly null, still decides whether the image is
            // re-encoded.
            String mime = attachment.mimeType != null ? attachment.mimeType : "application/octet-stream";

            final File file = new File(attachment.uri);
            final long bytesTotal = file.length();

            // File.length() returns 0 for a missing file, so this check already catches a missing
            // path before the exists test.
            if(bytesTotal == 0) {
                return null;
            }

            if(!file.exists()) {
                return null;
            }

            inputStream = openUploadStream(file, attachment.mimeType);

            connection = connectionOpener.open(new URL(uploadUrl));
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", mime);
            // Content-Length and progress come from the stream actually sent. For a re-encoded
            // image that is the compressed byte array, not the file on disk.
            final int bytesToSend = inputStream.available();
            connection.addRequestProperty("Content-Length", "" + bytesToSend);
            // Sends the authentication string from User, Base64-encoded, as an HTTP Basic
            // Authorization header.
            connection.addRequestProperty("Authorization", "Basic " + Base64Util.encode(User.getAuthenticationString().getBytes()));

            connection.setDoOutput(true);

            outputStream = connection.getOutputStream();

            // bytesTotal is above 0 here, so the buffer holds between 1 and 32768 bytes. A
            // 10000-byte file gets a 10000-byte buffer even if the re-encoded stream is larger.
            byte[] buffer = new byte[(int) Math.min(32768, bytesTotal)];
            int read;

            int totalRead = 0;

            while((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                totalRead += read;

                // Progress is measured as a fraction of the bytes to send, which for a re-encoded
                // image are not the on-disk file length.
                publishProgress(new UploadProgress(message, index, total, totalRead / (float) bytesToSend));
            }

            outputStream.flush();
            connection.getOutputStream().flush();

            // Only a 2xx body is parsed. It must be JSON with a url string, otherwise
            // JSONException reaches doInBackground, which sets error state -2.
            if(connection.getResponseCode() / 100 == 2) {
                final StringBuilder result = new StringBuilder();
                final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");

                int i;
                while((i = reader.read()) != -1) {
                    result.append((char) i);
                }

                return new JSONObject(result.toString()).getString("url");
            } else if(connection.getResponseCode() / 100 == 4) {
                // A 4xx reply is treated as final: the local message is deleted, the user is told
                // why, and null is returned.
                ChatMessage.delete(message.getLocalId());

                final String responseMessage = (connection.getResponseCode() == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) ?
                        "File too Large" :
                        "Unable to upload";

                // doInBackground runs on a worker thread, so the toast is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getInstance(), responseMessage, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Other statuses throw. The catch in doInBackground turns this into error state -2
                // without deleting the message.
                throw new RuntimeException("Couldn't upload at this time");
            }

            return null;
        } finally {
            // Closing errors other than runtime exceptions are swallowed, so they cannot replace
            // the method's result or its original exception.
            if (inputStream != null) try {
                inputStream.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                //ignored
            }

            if (outputStream != null) try {
                outputStream.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                //ignored
            }
        }
    }

    private static InputStream openUploadStream(File file, String mimeType) throws IOException {
        // Only the three image MIME types are re-encoded. Anything else, including null, is sent
        // as the raw file.
        if(isImageMime(mimeType)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(file.getCanonicalPath(), options);

            long fileSize = file.length();
            // Files up to twice this 3 MiB limit, that is 6 MiB, keep their dimensions and are
            // only re-encoded.
            int maxSize = 3 * 1024 * 1024;
            int targetWidth = options.outWidth;
            int targetHeight = options.outHeight;

            // A PNG stays PNG; both JPEG spellings are re-encoded as JPEG at quality 80.
            Bitmap.CompressFormat format = "image/png".equals(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            // Scale large images down by the ratio of the size limit to the bytes per pixel
            if(fileSize > maxSize * 2) {
                // Example: a 4000x3000 image at 8 MiB is about 0.7 bytes per pixel. A 3 MiB limit
                // then allows 4,500,000 pixels, 0.375 of the 12,000,000, so each side scales by the
                // square root of that, about 0.61.
                float factor = options.outWidth * options.outHeight;
                // The allowed pixel count is cast to int before the division, which drops its
                // fraction.
                factor = (float) Math.sqrt((float) (int) (maxSize / (((float) fileSize) / factor)) / factor);

                // Both sides scale by the factor, giving 2449x1837, so the pixel count falls to
                // the allowed 4,500,000. The result is truncated to int.
                targetWidth *= factor;
                targetHeight *= factor;
            }

            try {
                Picasso imageLoader = Picasso.with(MainApplication.getInstance());
                RequestCreator request = imageLoader.load(Uri.fromFile(file));
                // Skipping the memory cache keeps this one-off full-size bitmap out of Picasso's
                // cache.
                request.skipMemoryCache();
                request.resize(targetWidth, targetHeight);

                // get() loads synchronously, which works here because this runs on the background
                // thread.
                Bitmap bitmap = request.get();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(format, 80, stream);
                // The bitmap is recycled once compressed, so only the byte array stays in memory.
                bitmap.recycle();

                return new ByteArrayInputStream(stream.toByteArray());
            } catch (OutOfMemoryError e) {
                return new FileInputStream(file);
            }
        }

        return new FileInputStream(file);
    }

    @Override
    protected void onProgressUpdate(UploadProgress... values) {
        // Runs on the main thread and forwards only the first progress value to the event bus.
        MainApplication.eventBus.post(values[0]);
    }

    public static boolean isImageMime(String mimeType) {
        return mimeType != null && ("image/jpg".equals(mimeType) || "image/jpeg".equals(mimeType) || "image/png".equals(mimeType));
    }

    public void onUploadFinished(ChatMessage message) {
        // EMPTY, with no recipient and zero counts, tells listeners the upload run has ended.
        // Unregistering afterwards balances the register in doInBackground.
        MainApplication.eventBus.post(UploadProgress.EMPTY);
        MainApplication.eventBus.unregister(this);
    }

    @Override
    public void onPostExecute(ChatMessage message) {
        onUploadFinished(message);
    }

    /**
     * Event posted on the bus. to is the message recipient, index and total give the attachment's
     * position, and progress is the fraction of that attachment sent, from 0 to 1.
     */
    public final static class UploadProgress {
        public static final UploadProgress EMPTY = new UploadProgress();

        public String to;
        public int index;
        public int total;
        public float progress;

        public UploadProgress() {
        }

        public UploadProgress(ChatMessage message, int index, int total, float progress) {
            to = message.getTo();
            this.index = index;
            this.total = total;
            this.progress = progress;
        }
    }
}
