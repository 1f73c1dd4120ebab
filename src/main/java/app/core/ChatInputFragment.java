/*
 * Runs the two-sided message composer of the chat screen: a front and a back text field, attach
 * and emoji buttons for each side, a timer checkbox and a send button. As the user types,
 * InputWatcher enables sending, sends active and idle notices through the activity's
 * sendAndIgnore, and marks the terms found by the shared DictionaryCache with TranslationSpan and
 * ClickableSpan pairs. Tapping a marked term selects it and opens a KeyboardFragment in the
 * auxiliary container, whose callbacks select other spans or set their translation. The emoji
 * keyboard uses the same container and the same "keyboard" back-stack name, so hideKeyboard and
 * onBackPressed close either one. On send, the text, attachments and resolved translations go into
 * a Card.Builder, and the inputs are cleared afterwards.
 */
package app.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.app.Activity;
import android.app.Service;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.SuggestionSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvatro.cyfr.ChatActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.fragments.EmojiKeyboard;
import com.alvatro.cyfr.models.DictionaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class ChatInputFragment extends Fragment implements EmojiKeyboard.EmojiListener, BackPressHandler, KeyboardFragment.KeyboardListener {
    /**
     * Shared by all instances: the constructor reuses DictionaryCache.instance and creates it only
     * when none exists yet.
     */
    private DictionaryCache translationParser;
    public ChatInputView inputView;
    public EditText frontInput;
    public EditText backInput;
    public CheckBox timerCheckBox;
    public TextView sendButton;
    ImageView emojiFrontButton;
    ImageView emojiBackButton;
    /**
     * True from the first non-empty edit until a send or the idle task runs; while it is true,
     * further edits send no new active notice.
     */
    public boolean hasDraft = false;
    /**
     * Only the front watcher updates this flag; together with backHasText it decides whether the
     * send button is enabled.
     */
    public boolean frontHasText = false;
    public boolean backHasText = false;
    /**
     * Replaced on each send by the activity's selectedFront and selectedBack sets; the builder
     * copies them into new lists.
     */
    public TreeSet frontAttachments;
    public TreeSet backAttachments;
    ChatActivity chatActivity;
    public ImageView attachFrontButton;
    public ImageView attachBackButton;

    private InputWatcher frontWatcher;
    private InputWatcher backWatcher;
    /**
     * One listener instance serves all four attach and emoji buttons and dispatches on the view
     * id.
     */
    ButtonClickListener buttonListener = new ButtonClickListener(this);
    /**
     * A single Timer thread runs the idle notices; activeTimerTask holds the pending one so each
     * edit can cancel it before scheduling the next.
     */
    private Timer timer = new Timer();
    private TimerTask activeTimerTask;

    /**
     * The attachment sets start empty; as TreeSets without a comparator, their elements must be
     * mutually Comparable.
     */
    public ChatInputFragment() {
        if (DictionaryCache.instance == null) {
            DictionaryCache.instance = new DictionaryCache();
        }

        translationParser = DictionaryCache.instance;

        frontAttachments = new TreeSet();
        backAttachments = new TreeSet();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a ChatActivity; chatActivity is null again after
        // onDetach.
        this.chatActivity = (ChatActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.chatActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment and attached to the inputs in onCreateView; the flag tells the
        // front watcher from the back one.
        frontWatcher = new InputWatcher(true);
        backWatcher = new InputWatcher(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        inputView.saveState(outState);
    }

    /**
     * Consumes Back while the child fragment manager has entries. A top entry named "keyboard"
     * closes the span or emoji keyboard and deselects spans in both inputs; any other entry is
     * popped singly. With an empty stack it returns false, so the caller handles Back.
     */
    @Override
    public final boolean onBackPressed() {
        int count = getChildFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            String name = getChildFragmentManager().getBackStackEntryAt(count - 1).getName();

            if ("keyboard".equals(name)) {
                hideKeyboard();
                selectSpan(frontInput, null);
                selectSpan(backInput, null);
            } else {
                getChildFragmentManager().popBackStack();
            }

            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root's layout params are not resolved against the
        // container.
        View result = inflater.inflate(R.layout.chat_input_fragment, null);
        this.inputView = (ChatInputView) result.findViewById(R.id.input);
        this.inputView.forceLayout();
        // The composer starts closed; restoring saved state is posted so it runs later on the UI
        // thread rather than during view creation.
        this.inputView.setOpen(false);
        if (savedInstanceState != null) {
            this.inputView.post(new RestoreStateRunnable(this.inputView, savedInstanceState));
        }
        this.attachFrontButton = (ImageView) inputView.findViewById(R.id.attach_btn_front);
        this.attachBackButton = (ImageView) inputView.findViewById(R.id.attach_btn_back);

        emojiFrontButton = (ImageView) inputView.findViewById(R.id.emoji_btn_front);
        emojiBackButton = (ImageView) inputView.findViewById(R.id.emoji_btn_back);

        // On API 10 and below, opening moves focus from the back input to the back attach button,
        // and closing moves it from the front input to the front attach button.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            inputView.setOnOpenListener(new ChatInputView.OnOpenListener() {
                @Override
                public void onOpen(boolean open) {
                    View newFocus = open ? attachBackButton : attachFrontButton;
                    EditText focusedInput = open ? backInput : frontInput;
                    focusedInput.clearFocus();
                    newFocus.requestFocus();
                }
            });
        }

        this.attachFrontButton.setOnClickListener(this.buttonListener);
        this.attachBackButton.setOnClickListener(this.buttonListener);
        emojiFrontButton.setOnClickListener(this.buttonListener);
        emojiBackButton.setOnClickListener(this.buttonListener);

        timerCheckBox = (CheckBox) result.findViewById(R.id.timer);
        this.frontInput = (EditText) result.findViewById(R.id.message_front);
        backInput = (EditText) result.findViewById(R.id.message_back);
        this.sendButton = (TextView) result.findViewById(R.id.button);
        this.frontInput.setOnTouchListener(new SpanTouchListener());
        backInput.setOnTouchListener(new SpanTouchListener());

        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity a = (ChatActivity) getActivity();
                ChatInputFragment inputFragment = a.chatInputFragment;
                // The activity's selection sets are assigned by reference to the activity's
                // chatInputFragment; the builder below copies this fragment's own sets into new
                // lists.
                inputFragment.frontAttachments = a.selectedFront;
                inputFragment.backAttachments = a.selectedBack;

                // The card type comes from the launching intent's "type" extra, and the timer flag
                // is read from the checkbox at send time.
                Card.Builder builder = new Card.Builder(getActivity().getIntent().getStringExtra("type"))
                        .setTimer(timerCheckBox.isChecked())
                        .setFront(frontInput.getText())
                        .setBack(backInput.getText())
                        .setAttachments(Card.Side.FRONT, new ArrayList(frontAttachments))
                        .setAttachments(Card.Side.BACK, new ArrayList(backAttachments));

                // Translations are added after the text, using offsets taken from the spans in
                // each input.
                addTranslations(builder, frontInput, Card.Side.FRONT);
                addTranslations(builder, backInput, Card.Side.BACK);

                ((ChatActivity) getActivity()).getMixPanel().track("Message Sent", builder.report(getActivity().getIntent().getStringExtra("type"), timerCheckBox.isChecked()));
                ((ServiceBoundActivity) getActivity()).sendMessage((getActivity() != null) && (getActivity().getIntent() != null) ?
                        getActivity().getIntent().getStringExtra("uid") : null, builder);

                // Clearing hasDraft lets the next keystroke send a fresh active notice. The posted
                // ClearInputRunnable empties the text, which fires InputWatcher with empty text:
                // no active notice, but the idle task is still scheduled.
                ChatInputFragment.this.hasDraft = false;
                inputView.setOpen(false);
                inputView.post(new ClearInputRunnable(ChatInputFragment.this));

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    View newFocus = attachFrontButton;
                    frontInput.clearFocus();
                    newFocus.requestFocus();
                }

                // Resets the timer box and shows both attach icons for a count of 0, the plain
                // image.
                timerCheckBox.setChecked(false);
                setAttachIcon(attachFrontButton, 0);
                setAttachIcon(attachBackButton, 0);
            }
        });

        this.frontInput.addTextChangedListener(frontWatcher);
        backInput.addTextChangedListener(backWatcher);
        this.frontInput.setOnFocusChangeListener(focusListener);
        backInput.setOnFocusChangeListener(focusListener);
        // Custom selection callbacks need API 11 or higher; one callback serves both inputs and
        // picks the shown field itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SelectionMenuCallback menuCallback = new SelectionMenuCallback(this);
            this.frontInput.setCustomSelectionActionModeCallback(menuCallback);
            backInput.setCustomSelectionActionModeCallback(menuCallback);
        }

        Typeface typeface = MainApplication.getProximaBold();
        this.sendButton.setTypeface(typeface);
        return result;
    }

    /**
     * Brings one input's spans in line with the terms DictionaryCache finds in its text. Every
     * ClickableSpan is dropped. TranslationSpans whose range is found again are kept, with their
     * selection and translation, and the rest are removed. New ranges get a new TranslationSpan,
     * and finally each TranslationSpan gets a fresh ClickableSpan over its current bounds.
     */
    public final void highlightTranslations(Editable editable) {
        if (editable == null) return;

        HashSet<DictionaryCache.TranslationRange> ranges = translationParser.findRanges(editable.toString());
        // All clickable spans are removed first because the last loop adds one per translation
        // span; keeping the old ones would add a duplicate on every edit.
        for (ClickableSpan clickableSpan : editable.getSpans(0, editable.length(), ClickableSpan.class)) {
            editable.removeSpan(clickableSpan);
        }

        for (TranslationSpan span : editable.getSpans(0, editable.length(), TranslationSpan.class)) {
            // Removing a matched range from the set leaves the next loop with only the ranges that
            // still lack a span.
            if (ranges.contains(span.range)) {
                ranges.remove(span.range);
            } else {
                editable.removeSpan(span);
            }
        }

        for (DictionaryCache.TranslationRange range : ranges) {
            // Empty terms get no span; the end is start plus term length, so a term "brb" at 6
            // spans 6 to 9.
            if (range.text.length() != 0) {
                TranslationSpan span = new TranslationSpan();
                span.range = range;
                editable.setSpan(span, range.start, range.start + range.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        for (final TranslationSpan span : editable.getSpans(0, editable.length(), TranslationSpan.class)) {
            // Bounds are read from the editable, not from range, so the clickable span follows
            // wherever a kept span now sits.
            Integer start = editable.getSpanStart(span);
            Integer end = editable.getSpanEnd(span);

            // Drop suggestion spans overlapping the translation span.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                for(SuggestionSpan suggestionToRemove: editable.getSpans(start,end, SuggestionSpan.class)){
                    editable.removeSpan(suggestionToRemove);
                }
            }

            editable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Tapping a selected term deselects every span in that input; tapping another
                    // term selects it and deselects the rest.
                    if (span.selected) {
                        selectSpan(view, null);
                    } else {
                        selectSpan(view, span);
                    }
                }

                // Left empty so the term keeps its normal text color and gets no underline, unlike
                // ClickableSpan's default link styling.
                @Override
                public void updateDrawState(TextPaint ds) {
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Marks spanToSelect as selected and each other selected span in the input as unselected; null
     * deselects all. Spans are sorted by position, so pos becomes the chosen span's index in text
     * order (the third term gives 2), which openKeyboard uses as the page. With a selection, the
     * soft keyboard is hidden and the span keyboard opened; otherwise the auxiliary keyboard is
     * closed.
     */
    private void selectSpan(View spanContainer, TranslationSpan spanToSelect) {
        // The view must be an EditText; the ClickableSpan passes in the view that was tapped.
        EditText input = (EditText) spanContainer;
        Editable editable = input.getText();
        TranslationSpan[] spans = editable.getSpans(0, editable.length(), TranslationSpan.class);
        Arrays.sort(spans, TranslationSpan.positionComparator);
        int count = 0;
        int pos = 0;

        for (TranslationSpan span : spans) {
            if (span == spanToSelect) {
                span.selected = true;
                // The drawable is loaded lazily from drawableResId and must be a
                // LevelListDrawable: level 0 when selected, 1 when not.
                if (span.drawable == null) {
                    span.drawable = MainApplication.getInstance().getResources().getDrawable(span.drawableResId);
                }
                LevelListDrawable drawable = (LevelListDrawable) span.drawable;
                drawable.setLevel(span.selected ? 0 : 1);
                drawable.invalidateSelf();
                pos = count;
                // Reapplied so the changed drawable is redrawn; spans that are neither chosen nor
                // previously selected are left untouched.
                reapplySpan(editable, span);
            } else if (span.selected){
                span.selected = false;
                if (span.drawable == null) {
                    span.drawable = MainApplication.getInstance().getResources().getDrawable(span.drawableResId);
                }
                LevelListDrawable drawable = (LevelListDrawable) span.drawable;
                drawable.setLevel(span.selected ? 0 : 1);
                drawable.invalidateSelf();
                reapplySpan(editable, span);
            }

            count++;
        }

        // A null call always ends in hideKeyboard, which also closes an open emoji keyboard
        // because both use the "keyboard" entry.
        if (spanToSelect != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            input.clearFocus();
            openKeyboard(spans, pos);
        } else {
            hideKeyboard();
        }
    }

    // Removes and sets the span again so that its new state is redrawn.
    private static void reapplySpan(Editable editable, TranslationSpan span) {
        int spanStart = editable.getSpanStart(span);
        int spanEnd = editable.getSpanEnd(span);
        editable.removeSpan(span);
        editable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Keyboard callback: position is a character offset in the shown input (back when visible,
     * else front). The first TranslationSpan covering it is selected; if none covers it, nothing
     * changes.
     */
    @Override
    public final void onSpanSelected(int position) {
        EditText input = frontInput;
        if (backInput.isShown()) {
            input = backInput;
        }

        TranslationSpan[] spans = input.getText().getSpans(position, position, TranslationSpan.class);
        if (spans.length > 0) {
            selectSpan(input, spans[0]);
        }
    }

    /**
     * Stores the translation on the first span covering that offset, where addTranslations reads
     * it at send time; nothing is redrawn here.
     */
    @Override
    public final void setSpanTranslation(int position, String translation) {
        EditText input = frontInput;
        if (backInput.isShown()) {
            input = backInput;
        }

        TranslationSpan[] spans = input.getText().getSpans(position, position, TranslationSpan.class);
        if (spans.length > 0) {
            spans[0].translation = translation;
        }
    }

    /**
     * If a KeyboardFragment already fills the auxiliary container, it only pages to pos, and
     * ignores a pos at or beyond the adapter count. Otherwise a new one is built with the spans
     * and start page, given this fragment as listener, and pushed under "keyboard" with slide
     * animations. Either way an event is tracked, and the container is made visible in a posted
     * runnable.
     */
    private void openKeyboard(TranslationSpan[] spans, int pos) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.aux);
        if ((fragment != null) && (fragment instanceof KeyboardFragment)) {
            KeyboardFragment keyboard = (KeyboardFragment) fragment;
            if (pos < keyboard.adapter.getCount()) {
                keyboard.pager.setCurrentItem(pos, true);
            }
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            KeyboardFragment keyboard = KeyboardFragment.newInstance(spans, pos);
            keyboard.listener = this;
            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
            transaction.addToBackStack("keyboard");
            transaction.replace(R.id.aux, keyboard);
            transaction.commit();
        }
        ((ChatActivity) getActivity()).getMixPanel().track("Launch Lyngo Keyboard", null);


        getActivity().findViewById(R.id.aux).post(new Runnable() {
            @Override
            public void run() {
                getActivity().findViewById(R.id.aux).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Pops the "keyboard" entry and every entry above it when the container holds a fragment;
     * exceptions from the pop are caught and ignored. The container is hidden whether or not
     * anything was popped.
     */
    public final void hideKeyboard() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment  fragment        = fragmentManager.findFragmentById(R.id.aux);

        if (fragment != null) {
            try {
                fragmentManager.popBackStack("keyboard", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }
        }

        getActivity().findViewById(R.id.aux).setVisibility(View.GONE);
    }

    /**
     * Skips spans whose translation equals Card.Translation.NONE and looks up a null translation
     * in the dictionary provider. A preset or found translation is added as side, start, length
     * and text; a span from 4 to 7 is added with start 4 and length 3.
     */
    private void addTranslations(Card.Builder builder, EditText input, Card.Side side) {
        Editable text = input.getText();
        if (text == null) return;

        for (TranslationSpan span : text.getSpans(0, text.length(), TranslationSpan.class)) {
            if (!Card.Translation.NONE.equals(span.translation)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                String translation = span.translation;

                if (translation == null) {
                    String shortTerm = text.toString().substring(spanStart, spanEnd);
                    // Matches the lowercased term against the "short" column. The sort clause
                    // carries "limit 1", so only the most used row is read, and column 1
                    // ("expanded") is the translation; a term with no row is skipped.
                    Cursor cursor = getActivity().getContentResolver().query(DictionaryItem.CONTENT_URI, new String[]{"short", "expanded"}, "short = ?", new String[]{shortTerm.toLowerCase()}, "used_count desc limit 1");
                    if (cursor.moveToFirst()) {
                        translation = cursor.getString(1);
                    }

                    cursor.close();
                }

                if (translation != null) {
                    builder.addTranslation(side, spanStart, spanEnd - spanStart, translation);
                }
            }
        }
    }

    /**
     * One watcher per input; isFront decides whether this watcher updates frontHasText and the
     * send button.
     */
    final class InputWatcher implements TextWatcher {
        private boolean isFront = false;

        public InputWatcher(boolean isFront) {
            this.isFront = isFront;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (isFront) {
                ChatInputFragment.this.frontHasText = s.length() > 0;
                if (backHasText || frontHasText != sendButton.isEnabled()) {
                    sendButton.setEnabled(backHasText || frontHasText);
                }
            }

            // The first non-empty edit since the last send or idle notice sends a card with a null
            // body and active set to true. A failure is only printed, and hasDraft is set anyway,
            // so no resend happens until it is cleared.
            if (!hasDraft && s.length() > 0) {

                String uid = (getActivity() != null) && (getActivity().getIntent() != null) ?
                        getActivity().getIntent().getStringExtra("uid") : null;
                try {
                    Card.Builder builder = new Card.Builder(getActivity().getIntent().getStringExtra("type"));
                    builder.setBody(null).setActive(true);
                    ((ServiceBoundActivity) getActivity()).sendAndIgnore(uid, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                hasDraft = true;
            }

            // Each edit cancels the pending idle task, so the idle notice comes only after 8000 ms
            // without edits: edits at 0 s and 5 s give one notice at 13 s.
            if (activeTimerTask != null) {
                activeTimerTask.cancel();
            }

            // Reports the input as inactive after 8 seconds without changes.
            activeTimerTask = new TimerTask() {
                // Runs on the Timer's own thread, not the UI thread; clearing hasDraft makes the
                // next edit send a new active notice.
                @Override
                public void run() {
                    String uid = (getActivity() != null) && (getActivity().getIntent() != null) ?
                            getActivity().getIntent().getStringExtra("uid") : null;

                    try {
                        Card.Builder builder = new Card.Builder(getActivity().getIntent().getStringExtra("type"));
                        builder.setBody(null).setActive(false);
                        ((ServiceBoundActivity) getActivity()).sendAndIgnore(uid, builder.build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    hasDraft = false;
                }
            };

            timer.schedule(activeTimerTask, 8000L);
            // Highlighting runs after the notices on every change, including the emptied text
            // after a send.
            highlightTranslations(s);
        }
    }

    /**
     * Picks the attach icon for a count of 1 to 5; any other count, including 0, falls back to
     * attach_btn. For example, 3 gives attachment_btn_3 and 7 gives attach_btn.
     */
    public static void setAttachIcon(ImageView target, int count) {
        int res = R.drawable.attach_btn;
        switch (count) {
            case 1:
                res = R.drawable.attachment_btn_1; break;
            case 2:
                res = R.drawable.attachment_btn_2; break;
            case 3:
                res = R.drawable.attachment_btn_3; break;
            case 4:
                res = R.drawable.attachment_btn_4; break;
            case 5:
                res = R.drawable.attachment_btn_5; break;
        }
        target.setImageResource(res);
    }

    /**
     * Gaining focus in either input closes the auxiliary keyboard and restores the emoji buttons;
     * losing focus does nothing.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                resetInputButtons();
            }
        }
    };

    /**
     * Used when an input gains focus and by the front and back focus click listeners. It closes
     * the auxiliary container, deselects every span in both inputs, and gives both emoji buttons
     * back their emoji image and the listener that opens the emoji keyboard.
     */
    final void resetInputButtons() {
        hideKeyboard();
        selectSpan(frontInput, null);
        selectSpan(backInput, null);
        emojiFrontButton.setBackgroundResource(R.drawable.emoji_button);
        emojiBackButton.setBackgroundResource(R.drawable.emoji_button);
        emojiFrontButton.setOnClickListener(buttonListener);
        emojiBackButton.setOnClickListener(buttonListener);
    }

    /**
     * Registration is paired with unregister in onStop; spans are deselected so a restarted screen
     * shows no selected term and no auxiliary keyboard.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainApplication.eventBus.register(this);
        selectSpan(frontInput, null);
        selectSpan(backInput, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainApplication.eventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the timer thread; a pending idle notice could no longer reach the activity anyway.
        timer.cancel();
    }

    /**
     * Inserts the emoji text at the selection start of the shown input (back when visible), covers
     * its first code point with the emoji's image span, and puts the caret after it. A character
     * outside the Basic Multilingual Plane counts as 2 chars, so inserting at 5 gives a span from
     * 5 to 7 and a caret at 7.
     */
    @Override
    public void onEmojiSelected(EmojiKeyboard.Emoji emoji) {
        EditText input = frontInput;
        if (backInput.isShown()) {
            input = backInput;
        }

        int start = input.getSelectionStart();
        input.getSelectionEnd();

        Editable editable = input.getText();
        editable.insert(start, emoji.value);

        int chars = Character.charCount(Character.codePointAt(editable, start));
        editable.setSpan(emoji.getImageSpan(getActivity()), start, start + chars, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        input.setSelection(start + chars);
    }

    /**
     * Acts as Backspace on the shown input (back when visible, else front).
     */
    @Override
    public void onDeletePressed() {
        EditText input = frontInput;
        if (backInput.isShown()) {
            input = backInput;
        }

        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();

        Editable editable = input.getText();

        // A selection is deleted whole, after swapping a backward one: a selection from 8 to 3
        // deletes 3 to 8.
        if (start != end) {
            if (start > end) {
                int swap = start;
                start = end;
                end = swap;
            }

            editable.delete(start, end);
        } else if (start > 0) {
            start -= Character.charCount(Character.codePointBefore(editable, start));
            editable.delete(start, end);
        }

        // The caret ends at the start of the removed text.
        input.setSelection(start);
    }
}
