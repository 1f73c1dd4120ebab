/*
 * Asks for an optional title and creates a group chat with the users passed to newInstance. The
 * uids travel in the fragment arguments, and the create button reads them back when it builds a
 * "set" HistoryRequest whose payload is a GroupChatEvent and whose reply goes to
 * GroupChatEvent.ResultListener.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

/**
 * Creates a group chat with the chosen users; the title is optional. The reply posts
 * GroupChatEvent.Info, on which the contacts screen opens the new group chat.
 */
public class MultiContactDialog extends DialogFragment {
    private EditText titleInput;

    /**
     * A null selection returns null instead of a dialog.
     */
    public static MultiContactDialog newInstance(String[] uids) {
        // Callers get null for a null selection and must not show it.
        if (uids == null) {
            return null;
        }
        MultiContactDialog dialog = new MultiContactDialog();
        Bundle args = new Bundle();
        // Fragment arguments are kept when the dialog is recreated, so the uids are still there
        // when the button is pressed.
        args.putStringArray("uids", uids);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_chat_dialog, null);
        // Kept in a field so the button's listener can read the title when clicked.
        titleInput = (EditText) view.findViewById(R.id.name);
        ((TextView) view.findViewById(R.id.prompt)).setText(R.string.group_prompt);
        titleInput.setHint(R.string.group_title_hint);
        return new AlertDialog.Builder(getActivity()).setView(view)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A title of only spaces trims to empty and is sent as null, the same as
                        // no title.
                        String title = titleInput.getText().toString().trim();
                        HistoryRequest request = new HistoryRequest();
                        request.setFrom(User.getUsername());
                        request.setType("set");
                        request.setPayload(new GroupChatEvent(null, TextUtils.isEmpty(title) ? null : title,
                                getArguments().getStringArray("uids")));
                        request.setResultListener(new GroupChatEvent.ResultListener());
                        try {
                            ((ServiceBoundActivity) getActivity()).send(request);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.failed_group, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_btn, null).create();
    }
}
