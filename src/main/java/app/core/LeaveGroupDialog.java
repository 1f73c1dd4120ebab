/*
 * Asks the user to confirm leaving a group conversation identified by a uid passed in the fragment
 * arguments. newInstance stores the uid. onCreateDialog wires both buttons to one listener built
 * in the constructor. On confirm, the listener sends a "set" HistoryRequest carrying a
 * ConversationRemoveRequest through the hosting ServiceBoundActivity, then logs an analytics
 * event.
 */
package app.core;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

public final class LeaveGroupDialog extends DialogFragment {

	private DialogInterface.OnClickListener confirmListener;

	public LeaveGroupDialog() {
		confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Only BUTTON_POSITIVE does work; the cancel button falls through to the dismiss
				// below.
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						ConversationRemoveRequest payload = new ConversationRemoveRequest(
								getArguments().getString("uid")
						);
						HistoryRequest request = new HistoryRequest();
						request.setFrom(User.getUsername());
						request.setType("set");
						request.setPayload(payload);
						request.setResultListener(new ConversationRemoveRequest.RemoveConversationCallback(getArguments().getString("uid")));
						// The host must be a ServiceBoundActivity. A failing cast or send skips
						// the tracking call and shows the failure toast instead.
						try {
							((ServiceBoundActivity) getActivity())
									.send(request);
							((ServiceBoundActivity) getActivity()).getMixPanel().track("Left Group",null);
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.failed_leave, Toast.LENGTH_SHORT)
									.show();
						}
						break;
				}
				dialog.dismiss();
			}
		};
	}

	/**
	 * Use this instead of the constructor so the uid lives in the arguments Bundle, which the
	 * framework keeps when it recreates the fragment.
	 */
	public static LeaveGroupDialog newInstance(String uid) {
		LeaveGroupDialog dialog = new LeaveGroupDialog();
		Bundle args = new Bundle();
		args.putString("uid", uid);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.confirm_leave)
				.setPositiveButton(R.string.leave, confirmListener)
				.setNegativeButton(R.string.cancel_btn, confirmListener)
				.create();
	}
}
