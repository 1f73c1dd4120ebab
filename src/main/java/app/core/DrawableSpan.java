/*
 * Draws a span's text on top of a drawable background sized to the text plus the drawable's
 * padding, with the text colour supplied by subclasses through getColor. getSize and draw each
 * load the drawable lazily from drawableResId, measure the text into a reused rectangle and grow
 * it by the padding, so the reserved width and the painted background come from the same kind of
 * measurement.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * An abstract span that draws a drawable behind its text
 */
public abstract class DrawableSpan extends ReplacementSpan
{
    public int drawableResId;
    public Drawable drawable;
    /**
     * Reused by getSize and draw to avoid allocation; each call overwrites them.
     */
    private Rect textBounds = new Rect();
    private Rect paddingRect = new Rect();

    // standard contstructor
    public DrawableSpan(int drawableResId)
    {
        super();
        this.drawableResId = drawableResId;
    }

    public abstract int getColor();

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fontMetricsInt)
    {
        if (drawable == null)
        {
            drawable = MainApplication.getInstance().getResources().getDrawable(
                    drawableResId);
        }
        Drawable b = drawable;

        paint.getTextBounds(text.toString(), start, end, textBounds);
        b.getPadding(paddingRect);

        // Negative insets grow the box: both sides widen by twice the right padding plus 2, and
        // top and bottom by the padding height. Example: a text right edge of 50 with right
        // padding 4 gives a dx of -10, so the width returned is 60.
        textBounds.inset((-paddingRect.right - (paddingRect.right + 2))
                , -paddingRect.height());

        return textBounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint)
    {
        if (drawable == null)
        {
            drawable = MainApplication.getInstance().getResources().getDrawable(
                    drawableResId);
        }
        Drawable b = drawable;

        paint.getTextBounds(text.toString(), start, end, textBounds);
        b.getPadding(paddingRect);

        // The background spans the font's top to its descent rather than the glyph bounds, so
        // spans on one line share a height.
        if (paint.getFontMetricsInt() != null)
        {
            int h = paint.getFontMetricsInt().descent;
            textBounds.top = paint.getFontMetricsInt().top;
            textBounds.bottom = h;
        }

        textBounds.right += paddingRect.right;
        textBounds.left -= paddingRect.left;

        b.setBounds(textBounds);

        canvas.save();
        canvas.translate(x + paddingRect.left, y);
        b.draw(canvas);
        canvas.restore();
        // The shared paint's colour is changed before the text is drawn and is not restored
        // afterwards.
        paint.setColor(getColor());
        canvas.drawText(text, start, end, x + paddingRect.right, y, paint);
    }

    public final Drawable getDrawable()
    {
        if (drawable == null)
        {
            drawable = MainApplication.getInstance().getResources().getDrawable(
                    drawableResId);
        }
        return drawable;
    }
}
