package app.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.alvatro.cyfr.R;

/**
 * Spinner shown while a registration request is in flight.
 */
final class ProgressDialogFragment extends AddLyngoDialog{

    private RegistrationActivity activity;

    ProgressDialogFragment (RegistrationActivity activity){
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dlg = new ProgressDialog(getActivity());
        dlg.setMessage(getString(R.string.dlg_reg_progress));
        // Back cannot close the dialog itself; hideProgressDialog in the activity dismisses it.
        dlg.setCancelable(false);
        return dlg;
    }
}
