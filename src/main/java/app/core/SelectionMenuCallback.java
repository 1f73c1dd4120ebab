/*
 * Supplies the text-selection action mode for both chat inputs, with one extra item. Preparing the
 * mode adds that item as an always-visible action. Tapping it takes the selected text of the shown
 * input and opens the dialog DialogFactory builds for that text under the "dialog" tag. Other
 * items return false, so the action mode's default handling applies to them.
 */
package app.core;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.alvatro.cyfr.R;

final class SelectionMenuCallback implements ActionMode.Callback {
    private ChatInputFragment fragment;

    SelectionMenuCallback(ChatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.add_lyngo) {
            EditText input = fragment.frontInput;
            if (fragment.backInput.isShown()) {
                input = fragment.backInput;
            }

            // The selected text comes from the back field when it is shown, otherwise the front
            // field. A backward selection ends before it starts; with none both are -1.
            int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
            int end = Math.max(0, Math.max(input.getSelectionStart(), input.getSelectionEnd()));

            // For example, a start of 7 and an end of 3 read characters 3 to 7, and two -1 values
            // read the empty range 0 to 0.
            String selection = input.getText().toString().substring(start, end);
            DialogFragment dialog = DialogFactory.newInstance(selection);
            // A null dialog shows nothing, but the click still counts as handled.
            if (dialog != null) {
                Fragment oldDlg;
                FragmentManager fm = fragment.getFragmentManager();

                // A DialogFragment already shown under "dialog" is made non-cancelable before the
                // new one is shown with the same tag.
                if ((fm != null) && ((oldDlg = fm.findFragmentByTag("dialog")) != null) && (oldDlg instanceof DialogFragment)) {
                    ((DialogFragment) oldDlg).setCancelable(false);
                }

                // The manager is fetched again, and nothing is shown when the fragment has none,
                // as when it is detached.
                fm = fragment.getFragmentManager();
                if (fm != null) {
                    dialog.show(fm.beginTransaction(), "dialog");
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start with the menu it was given.
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem item;
        // Added each time the mode is prepared, with the id that onActionItemClicked checks.
        item = menu.add(0, R.id.add_lyngo, 0, "Add new Lyngo");
        item.setIcon(R.drawable.ic_action_content_new);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
}
