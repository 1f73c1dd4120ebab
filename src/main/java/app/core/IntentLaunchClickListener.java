/*
 * Click handler that holds a Google Play services error code and a context. On click it turns the
 * code into a resolution intent, then calls startActivity reflectively on the context, using a
 * class whose name it builds from lookupKey.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * On click, builds the resolution intent for errorCode and starts it through the stored context.
 */
public final class IntentLaunchClickListener implements View.OnClickListener {
    /**
     * Byte table from which onClick builds a 23-character class name; only entries from index 4
     * onward are read.
     */
    private static final byte[] lookupKey = {25, 105, 108, 47, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    private PendingRequestQueue<?> helper;
    private Context context;
    private int errorCode;

    public IntentLaunchClickListener(PendingRequestQueue<?> helper, Context context, int errorCode) {
        this.helper = helper;
        this.context = context;
        this.errorCode = errorCode;
    }

    @Override
    public final void onClick(View view) {
        try {
            Context context = this.context;
            Intent intent = GooglePlayServicesUtil.getErrorResolutionIntent(this.errorCode);
            try {
                Object[] args = {intent};
                int keyIndex = 0 + 4;
                // Each character starts from the previous one: the first is 97, and each later one
                // adds the next table entry minus 8. The loop ends after writing position 22.
                int value = 0 + 97;
                int pos = 0;
                byte[] key = lookupKey;
                byte[] name = new byte[23];
                while (true) {
                    name[pos] = (byte) value;
                    if (pos == 22) {
                        // The String constructor with hibyte 0 turns each byte into one char.
                        Class.forName(new String(name, 0)).getMethod("startActivity", Intent.class).invoke(context, args);
                        return;
                    }
                    pos++;
                    byte step = key[keyIndex];
                    keyIndex++;
                    value = step + value - 8;
                }
            } catch (Throwable e) {
                // Exceptions thrown by the invoked method arrive wrapped by reflection; getCause
                // rethrows the underlying one.
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
