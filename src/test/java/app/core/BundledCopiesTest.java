/*
 * Two checks of copied library classes: OverlayOptions must survive a Parcel round trip while it
 * holds no provider, and FailoverOutputStream must hand bytes already written to its fallback
 * stream when the primary fails on flush.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundledCopiesTest {

    @Test
    public void tileOverlayOptionsWithoutAProviderGoThroughAParcel() {
        OverlayOptions options = new OverlayOptions();
        options.zIndex = 2f;
        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without it the read would begin after the written
        // data.
        parcel.setDataPosition(0);
        OverlayOptions read = OverlayOptionsCreator.fromParcel(parcel);
        parcel.recycle();
        // Visible is never set here, so true shows the default survived the trip; a null delegate
        // shows an absent provider reads back as none.
        assertTrue(read.visible);
        assertEquals(2f, read.zIndex, 0f);
        assertNull(read.delegate);
    }

    @Test
    public void failoverReplaysWhatWasWrittenWithinTheGivenLimit() throws IOException {
        final ByteArrayOutputStream fallback = new ByteArrayOutputStream();
        // The primary accepts writes but throws on flush, which forces the switch to the fallback.
        FailoverOutputStream stream = new FailoverOutputStream(16384, new ByteArrayOutputStream() {
            @Override
            public void flush() throws IOException {
                throw new IOException("connection reset");
            }
        }) {
            @Override
            public OutputStream createFallbackStream(IOException e) {
                return fallback;
            }
        };
        stream.write(new byte[10000], 0, 10000);
        stream.flush();
        // All 10000 bytes fit under the 16384 passed to the constructor, so every one of them is
        // replayed.
        assertEquals(10000, fallback.size());
    }
}
