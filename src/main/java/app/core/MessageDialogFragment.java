/*
 * Shows a message string in an alert dialog whose single OK button only closes it; the message is
 * kept in the fragment arguments.
 */
package app.core;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.alvatro.cyfr.R;

public final class MessageDialogFragment extends DialogFragment {

    /**
     * The framework recreates fragments through this no-argument constructor, and the message
     * survives because it lives in the arguments bundle.
     */
    public MessageDialogFragment() {
    }

    MessageDialogFragment(RegistrationActivity activity, String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener means the OK button only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setNegativeButton(getString(R.string.okay), null)
                .setCancelable(true)
                .create();
    }
}
