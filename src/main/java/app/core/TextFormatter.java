package app.core;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.fragments.EmojiKeyboard;

import java.util.Arrays;

/**
 * Formats message text, with its lyngo words and emoji.
 */
public class TextFormatter {

    /**
     * Marks each translated lyngo word: underlined in its short form or, expanded, replaced by
     * its translation in bold. Translations outside the text or set to NONE are skipped.
     */
    public static SpannableStringBuilder format(String msg, Card.Translation[] translations, boolean expanded) {
        SpannableStringBuilder text = new SpannableStringBuilder(msg);
        Card.Translation[] sorted = translations.clone();
        Arrays.sort(sorted, Card.Translation.COMPARE);
        // From the end, so a replacement leaves the earlier offsets valid.
        for (int i = sorted.length - 1; i >= 0; i--) {
            Card.Translation t = sorted[i];
            if (t.alt == null || Card.Translation.NONE.equals(t.alt) || t.getLyngo(msg) == null) {
                continue;
            }
            int end = t.start + t.len;
            if (expanded) {
                text.replace(t.start, end, t.alt);
                end = t.start + t.alt.length();
                text.setSpan(new StyleSpan(Typeface.BOLD), t.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.setSpan(new UnderlineSpan(), t.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    public static CharSequence toText(SpannableStringBuilder text) {
        return format(text, MainApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.emoji_size));
    }

    /**
     * Draws each known emoji as its image, size pixels square.
     */
    public static CharSequence format(SpannableStringBuilder text, int size) {
        for (int i = 0; i < text.length(); ) {
            int c = Character.codePointAt(text, i);
            int count = Character.charCount(c);
            EmojiKeyboard.Emoji emoji = EmojiKeyboard.findEmoji(c);
            if (emoji != null && emoji.drawable > 0) {
                text.setSpan(emoji.getImageSpan(MainApplication.getInstance(), size), i, i + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += count;
        }
        return text;
    }
}
