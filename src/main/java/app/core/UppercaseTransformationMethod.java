/*
 * Extends the single-line transformation so displayed text is also upper-cased, using the locale
 * read once at construction from the context's resource configuration.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * Transforms single-line text to upper case, using the locale of the context's resources.
 */
public final class UppercaseTransformationMethod extends SingleLineTransformationMethod {

    private static final byte[] encodedMethodName = {40, 112, 82, -78, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};
    private Locale locale;

    public UppercaseTransformationMethod(Context context) throws Throwable {
        Resources resources;
        try {
            // Resources come from a reflected getResources call on the context. On failure the
            // underlying cause is rethrown, which is why the constructor declares Throwable.
            resources = (Resources) Class.forName(decodeMethodName()).getMethod("getResources").invoke(context);
        } catch (Throwable cause) {
            throw cause.getCause();
        }
        this.locale = resources.getConfiguration().locale;
    }

    @Override
    public final CharSequence getTransformation(CharSequence source, View view) {
        CharSequence superValue = super.getTransformation(source, view);
        if (superValue != null) {
            // The locale is the one stored at construction, so a later configuration change does
            // not affect an existing instance.
            return superValue.toString().toUpperCase(this.locale);
        }
        return null;
    }

    /**
     * Builds 23 bytes, starting from the value 97. Each following byte is the previous one minus
     * the next entry of encodedMethodName, starting at index 4, minus 8.
     */
    private static String decodeMethodName() {
        byte[] method = new byte[23];
        int xor = 97;
        int index1 = 4, index2 = 0;
        do {
            method[index2] = (byte) xor;
            if (++index2 == 23) {
                return new String(method, 0);
            }
            xor = xor - encodedMethodName[index1++] - 8;
        } while (true);
    }
}
