/*
 * Draws an ImageView's drawable either as a circle filled through a bitmap shader or through the
 * normal ImageView drawing, then paints an optional foreground drawable on top. The shape choice
 * and the foreground are read from the FramedImageView attributes in the constructors. Each
 * overridden image setter and onSizeChanged calls updateShader, which turns the drawable into a
 * bitmap and stretches it to the view size. The shared paint holds that shader; onDraw rebuilds it
 * when a reset has cleared it.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvatro.cyfr.R;

/**
 * ImageView that can draw its image clipped to a circle, with an optional drawable drawn on top.
 * Attributes: {@link R.styleable#FramedImageView}
 */
public class CircleImageView extends ImageView {
    /**
     * Table read by decodeClassName; the index there starts at 3 and is pre-incremented, so
     * entries 0 to 3 are never read.
     */
    private static final byte[] classNameBytes = {20, 46, -75, -109, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52,
        -7, -14, 7, -27, -4};

    private Drawable foregroundDrawable;
    /**
     * Only CIRCLE takes the circular path; any other value falls back to ImageView drawing.
     */
    private int shapeType = ShapeType.CIRCLE;
    /**
     * A reset paint has no shader, which onDraw treats as the signal to rebuild it.
     */
    private Paint paint = new Paint();

    /**
     * Declared to throw Throwable because readAttributes rethrows whatever the reflective call
     * raised.
     */
    public CircleImageView(Context context, AttributeSet attrs) throws Throwable {
        super(context, attrs, 0);
        readAttributes(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) throws Throwable {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateShader();
    }

    private void readAttributes(Context context, AttributeSet attrs) throws Throwable {
        int[] styleable = R.styleable.FramedImageView;

        TypedArray a;
        try {
            // Calls obtainStyledAttributes reflectively on the context
            a = (TypedArray) Class
                    .forName(decodeClassName())
                    .getMethod("obtainStyledAttributes", AttributeSet.class, int[].class)
                    .invoke(context, attrs, styleable);
        } catch (Throwable e) {
            // Method.invoke wraps exceptions from obtainStyledAttributes in
            // InvocationTargetException, so the cause is rethrown to surface the original error.
            throw e.getCause();
        }

        // The value at index 2 defaults to 1 and is a position in ShapeType values, which are 1, 2
        // and CIRCLE (3). With the attribute absent, index 1 gives 2, so the default is not
        // CIRCLE. An index above 2 throws ArrayIndexOutOfBoundsException.
        int index = a.getInt(2, 1);
        shapeType = ShapeType.getValues()[index];
        foregroundDrawable = a.getDrawable(0);
        // Recycling returns the array to its pool, so it must follow both reads.
        a.recycle();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the shader so that onDraw rebuilds it after the view is attached again.
        paint.reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    private void updateShader() {
        Drawable srcDrawable = getDrawable();
        if (srcDrawable == null) return;

        // During the ImageView constructor paint is not yet assigned, but the width is still 0
        // there, so this return comes before paint is touched. Each new size rebuilds the
        // shader.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        this.paint.reset();
        Bitmap bitmap = toBitmap(srcDrawable);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Matrix shaderMatrix = new Matrix();
        // Each axis is scaled on its own so the bitmap fills the view. For example, a 50x100
        // bitmap in a 200x200 view scales by 4 and 2, which changes its aspect ratio.
        float scaleWidth = ((float) getWidth()) / bitmap.getWidth();
        float scaleHeight = ((float) getHeight()) / bitmap.getHeight();
        shaderMatrix.setScale(scaleWidth, scaleHeight);
        bitmapShader.setLocalMatrix(shaderMatrix);

        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paint.getShader() == null) {
            updateShader();
        }

        if (foregroundDrawable != null) {
            foregroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        switch (shapeType) {
            case ShapeType.CIRCLE:
                // The centre and radius come from the width alone. A width of 100 draws a circle
                // centred at (50, 50) with radius 49.
                int radius = getWidth() / 2;
                canvas.drawCircle(radius, radius, radius - 1, paint);
                break;
            default:
                super.onDraw(canvas);
        }

        if (foregroundDrawable != null) {
            foregroundDrawable.draw(canvas);
        }
    }

    /**
     * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, with 1 pixel used on any axis whose size is zero or negative.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    // Decodes the class name used for the reflective attribute lookup
    private static String decodeClassName() {
        byte[] bytes = classNameBytes;
        int i = 97;
        byte[] array = new byte[23];
        // Starting from the value 97, each next byte is the previous one minus the next table
        // entry minus 8. Writing index 22 fills all 23 bytes.
        for (int k = 3, t = 0; ; t++) {
            array[t] = (byte) i;
            if (t == 22) {
                // This String constructor turns each byte into a char whose high byte is 0,
                // without using a charset.
                return new String(array, 0);
            }
            i = i - bytes[++k] - 8;
        }
    }

    public static final class ShapeType {
        private static final int CIRCLE = 3;
        private static final int[] values = {1, 2, CIRCLE};

        public static int[] getValues() {
            // A copy is returned, so callers cannot alter the shared table.
            return values.clone();
        }
    }
}
