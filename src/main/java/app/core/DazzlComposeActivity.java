/*
 * Drives a composer screen. The user types text, can insert emoji from an EmojiKeyboard fragment
 * placed in the aux container, and picks a font size and style; DazzlActivity is then launched
 * with those values. The emoji button switches between two modes: the emoji panel (soft keyboard
 * hidden, focus moved to a separate view) and the soft keyboard (panel popped). focusListener and
 * hideEmojiKeyboard keep the two modes consistent, because any focus gain on the field returns the
 * button to its emoji state. Emoji insertion, and deletion at the caret, work on whole code
 * points.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.fragments.EmojiKeyboard;

/**
 * Powers the composer for users to compose dazzl texts.
 *
 */
public class DazzlComposeActivity extends ServiceBoundActivity implements View.OnClickListener, EmojiKeyboard.EmojiListener {
    EditText inputField;
    ImageView emojiButton;
    private View previewView;
    private ImageView backButton;
    private Spinner fontSizeSpinner;
    private Spinner fontStyleSpinner;
    /**
     * Runs whenever the input field gains focus, including when the button's alternate listener
     * requests focus.
     */
    private View.OnFocusChangeListener focusListener;

    public DazzlComposeActivity() {
        focusListener = new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideEmojiKeyboard();
                    emojiButton.setBackgroundResource(R.drawable.emoji_button);
                    emojiButton.setOnClickListener(DazzlComposeActivity.this);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.manual_dazzl_input);
        previewView = findViewById(R.id.dazzl);
        inputField = (EditText) findViewById(R.id.input);
        backButton = (ImageView) findViewById(R.id.back);
        emojiButton = (ImageView) findViewById(R.id.emoji_btn);
        fontSizeSpinner = (Spinner) findViewById(R.id.font_size);
        fontStyleSpinner = (Spinner) findViewById(R.id.font_style);
        // Defaults are list indices 1 for style and 2 for size. Those item strings are what
        // DazzlActivity receives unless the user changes them.
        fontStyleSpinner.setSelection(1);
        fontSizeSpinner.setSelection(2);
        inputField.setTypeface(MainApplication.getProximaRegular());
        ((TextView) previewView).setTypeface(MainApplication.getProximaBold());
        inputField.setOnFocusChangeListener(focusListener);
        emojiButton.setOnClickListener(this);
        getMixPanel().track("Dazzl Composer Accessed", null);

        previewView.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the focus request runs on a later pass of the UI thread's queue, after resume
        // has finished, not inside the lifecycle callback.
        inputField.post(new Runnable() {

            public void run() {
                inputField.requestFocus();
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.emoji_btn: {
                FragmentManager manager = getSupportFragmentManager();
                Fragment currentFragment = manager.findFragmentById(R.id.aux);
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(inputField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Focus goes to focus_taker, so the field later gets a fresh focus gain. That
                // fires focusListener and restores the emoji button.
                inputField.clearFocus();
                findViewById(R.id.focus_taker).requestFocus();
                emojiButton.setBackgroundResource(R.drawable.kbshow_btn);
                // While the panel is up, the button acts as a keyboard toggle. It refocuses the
                // field, pops the panel, restores this activity as listener and shows the soft
                // keyboard.
                emojiButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        inputField.requestFocus();
                        hideEmojiKeyboard();
                        emojiButton.setBackgroundResource(R.drawable.emoji_button);
                        emojiButton.setOnClickListener(DazzlComposeActivity.this);
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                // A fragment is added only when aux doesn't already hold an EmojiKeyboard, so
                // repeated taps don't stack copies. The back stack name matches the one
                // hideEmojiKeyboard pops.
                if (currentFragment == null || !(currentFragment instanceof EmojiKeyboard)) {
                    EmojiKeyboard fragmentKb = new EmojiKeyboard();
                    fragmentKb.emojiListener = this;
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                    transaction.addToBackStack("keyboard");
                    transaction.replace(R.id.aux, fragmentKb);
                    transaction.commit();
                }
                // Visibility is set in a posted runnable, after the commit queued above.
                findViewById(R.id.aux).post(new Runnable() {

                    public void run() {
                        findViewById(R.id.aux).setVisibility(View.VISIBLE);
                    }
                });
                break;
            }
            case R.id.dazzl: {
                getMixPanel().track("Dazzl Launched", null);
                hideEmojiKeyboard();
                Intent intent = new Intent(this, DazzlActivity.class);
                intent.putExtra("dazzl", inputField.getText().toString());
                // Spinner items are cast to String, so both spinners' adapters must supply String
                // entries or this throws ClassCastException.
                intent.putExtra("size", (String) (fontSizeSpinner.getSelectedItem()));
                intent.putExtra("style", (String) (fontStyleSpinner.getSelectedItem()));
                startActivity(intent);
                break;
            }
            case R.id.back: {
                finish();
                break;
            }
            default: {
                // No matching cases.
            }
        }
    }

    public final void hideEmojiKeyboard() {
        FragmentManager manager = getSupportFragmentManager();
        // Pops the "keyboard" entry and everything added after it. When aux is empty there is
        // nothing to pop, but the container is still hidden.
        if (manager.findFragmentById(R.id.aux) != null) {
            manager.popBackStack("keyboard", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        findViewById(R.id.aux).setVisibility(View.GONE);
    }

    public void onEmojiSelected(EmojiKeyboard.Emoji emoji) {
        int ss = inputField.getSelectionStart();
        inputField.getSelectionEnd();
        Editable text = inputField.getText();
        // Inserts at the selection start and keeps any selected text.
        text.insert(ss, emoji.value);
        // The image span covers the code point at ss. A surrogate-pair emoji has charCount 2, so
        // with ss 4 the span is 4..6 and the cursor moves to 6.
        int size = Character.charCount(Character.codePointAt(text, ss));
        text.setSpan(emoji.getImageSpan(this, (int) inputField.getTextSize()), ss, ss + size, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        inputField.setSelection(ss + size);
    }

    public void onDeletePressed() {
        int ss = inputField.getSelectionStart();
        int se = inputField.getSelectionEnd();
        Editable text = inputField.getText();
        // A selected range is deleted whichever way it was dragged, and the caret lands at its
        // lower end.
        if (ss != se) {
            int end = Math.max(ss, se);
            ss = Math.min(ss, se);
            text.delete(ss, end);
        } else if (ss > 0) {
            // Backs up one whole code point: a caret at 6 after a two-char surrogate pair removes
            // 4..6 and leaves the caret at 4. At caret 0 nothing is deleted.
            ss -= Character.charCount(Character.codePointBefore(text, ss));
            text.delete(ss, se);
        }
        inputField.setSelection(ss);
    }
}
