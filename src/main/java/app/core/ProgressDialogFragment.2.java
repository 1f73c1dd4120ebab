package app.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.alvatro.cyfr.R;

final class ProgressDialogFragment extends AppDialogFragment {

    private ProfileEditorActivity activity;

    ProgressDialogFragment(ProfileEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String message = getString(R.string.dlg_photo_progress);
        dialog.setMessage(message);
        // Not cancelable, so it stays up until dismissProgressDialog or showErrorDialog removes
        // it.
        dialog.setCancelable(false);

        return dialog;
    }
}
