/*
 * Shows a dialog listing one contact's e-mail addresses and phone numbers, read from the contacts
 * data table. Picking one launches a SENDTO intent to a mailto or smsto address, with the share
 * subject and text. The two lists are filled together from the cursor and share indexes, so the
 * item picked indexes its matching target.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;

import com.alvatro.cyfr.R;

import java.util.ArrayList;

/**
 * Invites a device contact: lists the contact's e-mail addresses and phone numbers, and the one
 * picked gets the invitation by e-mail or SMS.
 */
public class InviteDialogFragment extends DialogFragment {

    public static DialogFragment create(Uri contactUri) {
        InviteDialogFragment dialog = new InviteDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("contact", contactUri);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The contact id is the Uri's last path segment, and the query matches it against
        // Data.CONTACT_ID.
        Uri contactUri = getArguments().getParcelable("contact");
        final ArrayList<String> addresses = new ArrayList<String>();
        final ArrayList<Uri> targets = new ArrayList<Uri>();
        // The selection arguments are, in order, the contact id, the e-mail MIME type and the
        // phone MIME type for the two IN placeholders.
        Cursor c = getActivity().getContentResolver().query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1},
                Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " IN (?, ?)",
                new String[]{contactUri.getLastPathSegment(), Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}, null);
        if (c != null) {
            while (c.moveToNext()) {
                addresses.add(c.getString(1));
                // Any row that is not of the e-mail type is a phone number, since the query asks
                // for only these two types.
                targets.add(Uri.fromParts(Email.CONTENT_ITEM_TYPE.equals(c.getString(0)) ? "mailto" : "smsto", c.getString(1), null));
            }
            c.close();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.invite_title);
        // With no addresses, which includes a null cursor, the dialog shows a message and only an
        // OK button.
        if (addresses.isEmpty()) {
            return builder.setMessage(R.string.invite_none).setPositiveButton(R.string.okay, null).create();
        }
        return builder.setItems(addresses.toArray(new String[addresses.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, targets.get(which));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                // The same text also goes in sms_body, the extra that SMS apps read for the
                // message body.
                intent.putExtra("sms_body", getString(R.string.share_text));
                startActivity(intent);
            }
        }).setNegativeButton(R.string.cancel_btn, null).create();
    }
}
