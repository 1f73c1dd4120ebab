/*
 * Clears the composer after a send: closes the auxiliary keyboard, empties both inputs, disables
 * the send button and empties the activity's selected front and back attachment sets.
 */
package app.core;

import com.alvatro.cyfr.ChatActivity;

public final class ClearInputRunnable implements Runnable {
    private ChatInputFragment fragment;

    public ClearInputRunnable(ChatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.hideKeyboard();
        this.fragment.frontInput.setText("");
        this.fragment.backInput.setText("");
        this.fragment.sendButton.setEnabled(false);
        ((ChatActivity) this.fragment.getActivity()).selectedFront.clear();
        ((ChatActivity) this.fragment.getActivity()).selectedBack.clear();
    }
}
