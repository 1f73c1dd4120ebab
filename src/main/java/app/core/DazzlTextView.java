/*
 * Scrolls one line of text leftwards by translating the canvas. A posted Runnable moves offset on
 * each animation frame while started is true, wraps it once the text has passed, and counts the
 * frames that onDraw uses to blink in FLASH mode.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that runs across the screen from right to left, over and over. FLASH also blinks it.
 */
public class DazzlTextView extends TextView {
    public enum DazzlMode { NORMAL, FLASH }

    public int offset;
    public boolean started;
    public DazzlMode mode = DazzlMode.NORMAL;
    private int frame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            // The step is a hundredth of the view width, at least one pixel, so a 250-pixel view
            // moves 2 pixels per frame.
            offset += Math.max(1, getWidth() / 100);
            if (getLayout() != null && offset > getLayout().getLineWidth(0)) {
                // Restarting at minus the view width brings the text back in from the right edge.
                offset = -getWidth();
            }
            frame++;
            invalidate();
            postOnAnimation(this);
        }
    };

    public DazzlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void startAnimation() {
        // Removing first keeps only one step queued if start is called twice.
        removeCallbacks(step);
        postOnAnimation(step);
    }

    public void stopAnimation() {
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In FLASH, frames 8 to 15, 24 to 31 and so on draw nothing, so the text shows for eight
        // frames and hides for eight.
        if (mode == DazzlMode.FLASH && (frame / 8) % 2 == 1) {
            return;
        }
        canvas.save();
        canvas.translate(-offset, 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
