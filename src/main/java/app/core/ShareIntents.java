package app.core;

import android.content.Intent;

import com.alvatro.cyfr.R;

/**
 * The intent the contacts screen's share action sends: a plain-text invitation.
 */
public final class ShareIntents {
    public static Intent create() {
        MainApplication app = MainApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, app.getString(R.string.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, app.getString(R.string.share_text));
        return intent;
    }
}
