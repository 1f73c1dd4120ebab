package app.core;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Runs the clickable spans under a touch in an EditText, which has no link movement method.
 * Only a touch that hits a span is consumed.
 */
public final class SpanTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || !(v instanceof TextView)) {
            return false;
        }
        TextView view = (TextView) v;
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof Spannable)) {
            return false;
        }
        int x = (int) event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
        int y = (int) event.getY() - view.getTotalPaddingTop() + view.getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] spans = ((Spannable) view.getText()).getSpans(offset, offset, ClickableSpan.class);
        for (ClickableSpan span : spans) {
            span.onClick(view);
        }
        return spans.length > 0;
    }
}
