/*
 * Drawable that shows a Picasso-loaded bitmap and fades it in over the previous drawable, unless
 * the image came from memory or an instant load was requested. setImage wraps the ImageView's
 * current drawable as the placeholder. draw then blends the two layers until 200 ms have passed,
 * after which it drops the placeholder. Alpha and colour filters are passed to both layers, and a
 * bounds change resizes the bitmap and refits the placeholder. Resources come from a reflective
 * getResources call on a class whose name decodeLookup builds from lookupKey.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

final class MarkerDrawable extends Drawable {
    private static final byte[] lookupKey = {8, 31, 0, 79, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    /**
     * One Paint shared by all instances and recoloured before each triangle is drawn.
     */
    private static final Paint markerPaint = new Paint();
    private final boolean showMarkers;
    private final Picasso.LoadedFrom loadedFrom;
    private final float density;
    private BitmapDrawable bitmapDrawable;
    private Drawable placeholder;
    private boolean animating;
    private long startTime;
    /**
     * Last value passed to setAlpha. The fade scales it each frame and then restores it.
     */
    private int alpha = 255;

    static void setImage(ImageView imageView, Context context, Bitmap bitmap, Picasso.LoadedFrom loadedFrom, boolean instantLoad) {
        // The ImageView's current drawable becomes the placeholder that the bitmap fades in over.
        Drawable placeholder = imageView.getDrawable();
        imageView.setImageDrawable(new MarkerDrawable(context, placeholder, bitmap, loadedFrom, instantLoad, false));
    }

    static void setResource(ImageView imageView, int resource) {
        // Resource id 0 clears the image instead of loading a resource.
        if (resource != 0) {
            imageView.setImageResource(resource);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private MarkerDrawable(Context context, Drawable placeholder, Bitmap bitmap, Picasso.LoadedFrom loadedFrom, boolean instantLoad, boolean showMarkers) {
        try {
            Resources resources;
            try {
                // The same table entry supplies all three arguments to decodeLookup.
                byte key = lookupKey[2];
                resources = (Resources) Class.forName(decodeLookup(key, key, key)).getMethod("getResources", (Class<?>[]) null).invoke(context, (Object[]) null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // showMarkers is set to false whatever the argument, so draw never paints the corner
            // triangles.
            this.showMarkers = false;
            this.density = resources.getDisplayMetrics().density;
            this.loadedFrom = loadedFrom;
            this.bitmapDrawable = new BitmapDrawable(resources, bitmap);

            // Memory hits and instant loads skip the fade: no placeholder is kept and animating
            // stays false.
            if (loadedFrom != Picasso.LoadedFrom.MEMORY && !instantLoad) {
                this.placeholder = placeholder;
                this.animating = true;
                // uptimeMillis does not jump when the wall clock changes, so elapsed time stays
                // monotonic.
                this.startTime = SystemClock.uptimeMillis();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!this.animating) {
            this.bitmapDrawable.draw(canvas);
        } else {
            // fade the bitmap in over 200 ms
            float offset = ((float) (SystemClock.uptimeMillis() - this.startTime)) / 200.0f;
            if (offset >= 1.0f) {
                // Once 200 ms have passed the fade ends for good and the placeholder is released.
                this.animating = false;
                this.placeholder = null;
                this.bitmapDrawable.draw(canvas);
            } else {
                if (this.placeholder != null) {
                    this.placeholder.draw(canvas);
                }
                // Alpha follows elapsed time: 100 ms gives offset 0.5 and half the alpha. It is
                // reset to the setAlpha caller's value afterwards so that is not overridden.
                this.bitmapDrawable.setAlpha((int) (this.alpha * offset));
                this.bitmapDrawable.draw(canvas);
                this.bitmapDrawable.setAlpha(this.alpha);
                // invalidateSelf requests another frame so the fade keeps advancing.
                invalidateSelf();
            }
        }
        if (this.showMarkers) {
            // Would draw a white triangle with a slightly smaller one inside, coloured by source:
            // green for memory, blue for disk and red otherwise.
            markerPaint.setColor(Color.WHITE);
            canvas.drawPath(trianglePath(new Point(0, 0), (int) (this.density * 16.0f)), markerPaint);
            markerPaint.setColor(this.loadedFrom == Picasso.LoadedFrom.MEMORY ? Color.GREEN : this.loadedFrom == Picasso.LoadedFrom.DISK ? Color.BLUE : Color.RED);
            canvas.drawPath(trianglePath(new Point(0, 0), (int) (this.density * 15.0f)), markerPaint);
        }
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.bitmapDrawable.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.bitmapDrawable.getIntrinsicHeight();
    }

    @Override
    public final void setAlpha(int alpha) {
        this.alpha = alpha;
        if (this.placeholder != null) {
            this.placeholder.setAlpha(alpha);
        }
        this.bitmapDrawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        if (this.placeholder != null) {
            this.placeholder.setColorFilter(colorFilter);
        }
        this.bitmapDrawable.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return this.bitmapDrawable.getOpacity();
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bitmapDrawable.setBounds(bounds);
        if (this.placeholder != null) {
            // scale the placeholder to cover the bounds, keeping its aspect ratio
            Drawable drawable = this.placeholder;
            Rect bounds2 = getBounds();
            int width = bounds2.width();
            int height = bounds2.height();
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int top;
            // A placeholder narrower than the bounds is scaled to their height and centred
            // horizontally: 100x50 inside 300x100 gets width 200 and starts 50 px in from the
            // left.
            if (((float) intrinsicWidth) / ((float) intrinsicHeight) < ((float) width) / ((float) height)) {
                int i = (int) (((float) intrinsicWidth) * (((float) height) / ((float) intrinsicHeight)));
                int left = bounds2.left - ((i - width) / 2);
                drawable.setBounds(left, bounds2.top, left + i, bounds2.bottom);
                return;
            }
            // Otherwise it is scaled to the bounds' width and centred vertically: 200x50 inside
            // 300x100 gets height 75 and is offset 12 px down after integer division.
            int i2 = (int) (((float) intrinsicHeight) * (((float) width) / ((float) intrinsicWidth)));
            top = bounds2.top - ((i2 - height) / 2);
            drawable.setBounds(bounds2.left, top, bounds2.right, top + i2);
        }
    }

    /**
     * Right triangle with its right angle at origin and legs of size pixels along x and y; the
     * path is left open and a fill closes it.
     */
    private static Path trianglePath(Point origin, int size) {
        Point xCorner = new Point(origin.x + size, origin.y);
        Point yCorner = new Point(origin.x, origin.y + size);
        Path path = new Path();
        path.moveTo(origin.x, origin.y);
        path.lineTo(xCorner.x, xCorner.y);
        path.lineTo(yCorner.x, yCorner.y);
        return path;
    }

    /**
     * Builds a string of 23 + 3 * sizeIndex bytes. The first byte is 97 minus twice base, and each
     * later byte adds the next table entry minus 8, reading from index 4 - 2 * start.
     */
    private static String decodeLookup(int sizeIndex, int start, int base) {
        byte[] data = lookupKey;
        int offset = start;
        int op = base;
        byte[] out = new byte[(23 + sizeIndex * 3)];
        int pos = 0;
        op = 97 - (op * 2);
        offset = 3 - (offset * 2);
        while (true) {
            int offset2 = offset + 1;
            out[pos] = (byte) op;
            if (pos == out.length - 1) {
                return new String(out, 0);
            }
            pos += 1;
            offset = offset2;
            op += data[offset2] - 8;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
