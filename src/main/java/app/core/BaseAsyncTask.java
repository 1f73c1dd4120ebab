package app.core;

import android.os.AsyncTask;

/**
 * Base of the avatar upload: a path in, the avatar URL (or null) out.
 */
abstract class BaseAsyncTask extends AsyncTask<String, Void, Object> {
}
