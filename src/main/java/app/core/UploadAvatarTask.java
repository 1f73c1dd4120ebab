package app.core;

import android.text.TextUtils;

import com.alvatro.cyfr.ConversationActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

import android.content.Intent;

/**
 * Runs with the chosen photo URI. A null or empty result counts as a failure; any other result is
 * stored as the avatar URL.
 */
final class UploadAvatarTask extends BaseAsyncTask {

    private ProfileEditorActivity activity;

    UploadAvatarTask(ProfileEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPostExecute(Object o) {
        String response = (String) o;
        if (TextUtils.isEmpty(response)) {
            activity.showErrorDialog(R.string.error_uploading);
        } else {
            activity.dismissProgressDialog();
            User.setAvatarUrl(response);
            // Only registration goes on to conversations. Profile editing just finishes back to
            // the previous screen.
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
