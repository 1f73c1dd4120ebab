package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.alvatro.cyfr.R;

/**
 * Alert showing one message with a single OK button.
 */
final class MessageDialogFragment extends AddLyngoDialog {

    private RegistrationActivity activity;
    private String message;

    MessageDialogFragment(RegistrationActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton(getString(R.string.okay), null)
                .setCancelable(true)
                .create();
    }
}
