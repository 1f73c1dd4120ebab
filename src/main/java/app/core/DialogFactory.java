/*
 * Holds two dialog fragments. DialogFactory asks the user what a word means and stores the answer
 * as a dictionary entry; the nested LoginDialog shows one of the login screen's messages, chosen
 * by an integer code. newInstance puts the word in the arguments, and onCreateDialog reads it back
 * and wires one shared listener to both buttons. On a non-empty answer the listener adds the word
 * to DictionaryCache, inserts a row holding the lower-cased word, the meaning and a ShortHashUtil
 * hash through the content resolver, and asks the hosting ChatActivity to refresh.
 */
package app.core;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvatro.cyfr.ChatActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.DictionaryItem;

public final class DialogFactory extends DialogFragment {
    private EditText meaningInput;
    private TextView prompt;
    private String word;
    /**
     * One listener serves both buttons and branches on the button constant it receives.
     */
    private DialogInterface.OnClickListener clickListener;

    public DialogFactory() {
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Empty text on the positive button falls through to the negative case,
                        // which only dismisses.
                        if (!TextUtils.isEmpty(meaningInput.getText().toString())) {
                            try {
                                // The cache singleton is created here if it does not exist yet.
                                if (DictionaryCache.instance == null) {
                                    DictionaryCache.instance = new DictionaryCache();
                                }
                                DictionaryCache.instance.add(word);
                                // The hash is computed from the word as given, while the stored
                                // short form is lower-cased.
                                int hash = ShortHashUtil.hash(word);
                                DictionaryItem dictionaryItem = new DictionaryItem();
                                dictionaryItem.setShort(word.toLowerCase());
                                dictionaryItem.setExpanded(meaningInput.getText().toString().toLowerCase());
                                dictionaryItem.setHash(hash);
                                MainApplication.getInstance().getContentResolver().insert(DictionaryItem.CONTENT_URI, dictionaryItem.getContentValues());
                                ((ChatActivity) getActivity()).refreshFragment();
                            } catch (Exception e) {
                                // A failure is only logged; the dialog is still dismissed below.
                                e.printStackTrace();
                            }
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                // Runs for every button, including after a failed save.
                dialogInterface.dismiss();
            }
        };
    }

    public static DialogFactory newInstance(String s) {
        if (s == null) {
            // A null word yields no fragment, so callers must check for null before showing it.
            return null;
        }
        DialogFactory rs = new DialogFactory();
        Bundle bundle = new Bundle();
        // Stored under the key lyngo, which onCreateDialog reads back; arguments survive
        // recreation of the fragment.
        bundle.putString("lyngo", s);
        rs.setArguments(bundle);
        return rs;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.group_chat_dialog, null);
        // The layout's name field serves as the meaning input.
        meaningInput = (EditText) inflate.findViewById(R.id.name);
        prompt = (TextView) inflate.findViewById(R.id.prompt);
        // Fields are assigned here, so the click listener relies on onCreateDialog having run
        // first.
        word = getArguments().getString("lyngo");

        prompt.setText("Add lingo for \"" + word + "\"");
        meaningInput.setHint("Meaning");

        return new AlertDialog.Builder(getActivity()).setView(inflate).setPositiveButton(R.string.create, clickListener).setNegativeButton(R.string.cancel_btn, clickListener).create();
    }

    /**
     * The login screen's dialogs, by code: 1 login failed, 4 the progress spinner, 8 no
     * connectivity. The code travels in the arguments.
     */
    public static LoginDialog create(int code) {
        LoginDialog dialog = new LoginDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static final class LoginDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle bundle) {
            int code = getArguments().getInt("code");
            if (code == 4) {
                // Not cancelable, so it stays up until loggedIn dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.dlg_reg_progress));
                setCancelable(false);
                return progressDialog;
            }
            // Any code other than 4 or 8, including 1, shows the login-failed message with a
            // single OK button.
            return new AlertDialog.Builder(getActivity()).setMessage(code == 8 ? R.string.dlg_no_connectivity : R.string.dlg_login_failed)
                    .setPositiveButton(R.string.okay, null).create();
        }
    }
}
