/*
 * Returns from the emoji keyboard to typing in the back field. It focuses the back input, lets the
 * fragment close its auxiliary keyboard and restore the emoji buttons, then asks the input method
 * to show the soft keyboard for that field.
 */
package app.core;

import android.app.Service;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class BackFocusClickListener implements View.OnClickListener {
    private ChatInputFragment fragment;

    BackFocusClickListener(ChatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.backInput.requestFocus();
        this.fragment.resetInputButtons();
        ((InputMethodManager) this.fragment.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).showSoftInput(this.fragment.backInput, InputMethodManager.SHOW_IMPLICIT);
        // Both emoji buttons go back to the shared ButtonClickListener, so the next tap on either
        // opens the emoji keyboard again.
        this.fragment.emojiFrontButton.setOnClickListener(this.fragment.buttonListener);
        this.fragment.emojiBackButton.setOnClickListener(this.fragment.buttonListener);
    }
}
