package app.core;

import android.app.Service;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Set on both emoji buttons while the emoji keyboard is up. A tap returns to typing in the front
 * field.
 */
final class FrontFocusClickListener implements View.OnClickListener {
    private ChatInputFragment fragment;

    FrontFocusClickListener(ChatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.frontInput.requestFocus();
        ChatInputFragment chatInputFragment = this.fragment;
        EditText editText = this.fragment.frontInput;
        // Called directly as well, because focusListener runs only when focus actually changes.
        chatInputFragment.resetInputButtons();
        ((InputMethodManager) chatInputFragment.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        this.fragment.emojiFrontButton.setOnClickListener(this.fragment.buttonListener);
        this.fragment.emojiBackButton.setOnClickListener(this.fragment.buttonListener);
    }
}
