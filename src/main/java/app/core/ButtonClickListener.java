/*
 * Handles taps on the attach and emoji buttons of both card sides, and every tap first hides the
 * soft keyboard. Attach taps ask the chat activity to show attachments for the tapped side. Emoji
 * taps clear focus from the inputs and turn both emoji buttons into keyboard-show buttons whose
 * listeners return to typing. They then place an emoji keyboard in the auxiliary container unless
 * one is already there, and post a task that makes that container visible.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.app.Service;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.fragments.EmojiKeyboard;

final class ButtonClickListener implements View.OnClickListener {
    private ChatInputFragment fragment;

    ButtonClickListener(ChatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ((InputMethodManager) fragment.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fragment.frontInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Only the four button ids are handled; any other view gets the soft-keyboard hide and
        // nothing more.
        switch (v.getId()) {
            case R.id.attach_btn_front:
                fragment.chatActivity.showAttachments(Card.Side.FRONT);
                break;
            case R.id.attach_btn_back:
                fragment.chatActivity.showAttachments(Card.Side.BACK);
                break;
            case R.id.emoji_btn_front:
            case R.id.emoji_btn_back:
                FragmentManager fragmentManager = fragment.getChildFragmentManager();
                Fragment    child           = fragmentManager.findFragmentById(R.id.aux);
                EditText        focusedInput    = fragment.frontInput;
                // When the back input is shown, its window token is used and its focus is cleared;
                // otherwise the front input's token is used.
                if (fragment.backInput.isShown()) {
                    focusedInput = fragment.backInput;
                    fragment.backInput.clearFocus();
                }

                ((InputMethodManager) fragment.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                fragment.frontInput.clearFocus();

                fragment.emojiFrontButton.setBackgroundResource(R.drawable.kbshow_btn);
                fragment.emojiFrontButton.setOnClickListener(new FrontFocusClickListener(fragment));
                fragment.emojiBackButton.setBackgroundResource(R.drawable.kbshow_btn);
                fragment.emojiBackButton.setOnClickListener(new BackFocusClickListener(fragment));

                // The check stops a second emoji tap from stacking another keyboard, and the
                // "keyboard" entry name is the one the fragment's back handling and hideKeyboard
                // pop.
                if ((child == null) || !(child instanceof EmojiKeyboard)) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    EmojiKeyboard             keyboard    = new EmojiKeyboard();
                    keyboard.emojiListener = fragment;
                    transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                    transaction.addToBackStack("keyboard");
                    transaction.replace(R.id.aux, keyboard);
                    transaction.commit();
                }
                // Visibility is set in a posted runnable, so it happens after this click handling
                // returns.
                fragment.getActivity().findViewById(R.id.aux).post(new ShowKeyboardRunnable(fragment));
                break;
        }
    }
}
