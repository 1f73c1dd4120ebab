/*
 * Loads contact photos for Picasso requests under the contacts provider. openStream gets the
 * context's content resolver by reflection, turns lookup uris into contact uris, and opens the
 * photo stream. decodeSampled decodes that stream. When a target width is set, it first opens a
 * second stream just to read the bounds and passes them to calculateInSampleSize. Both streams are
 * closed quietly in finally blocks.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.io.InputStream;

import com.squareup.okhttp.internal.Util;

final class ContactPhotoLoader extends BitmapLoader {

  private Context context;

  ContactPhotoLoader(Context context) {
    super("content://com.android.contacts/");
    this.context = context;
  }

  @Override
  final Bitmap decode(Request options) {
    InputStream photoStream = null;
    try {
      photoStream = openStream();
      return decodeSampled(photoStream, options);
    } finally {
      Util.closeQuietly(photoStream);
    }
  }

  private InputStream openStream() {
    try {
      Context context = this.context;
      ContentResolver resolver;
      try {
        // Decodes the class name and calls getContentResolver() on the context reflectively.
        int index = 0;
        // Each pass stores the current value, then sets the next one to the table byte plus the
        // current value minus 8, starting from the table's fifth entry; the name is used once 23
        // bytes are filled.
        int encodedIndex = 4;
        byte[] encoded = encodedClassName;
        int value = 97;
        byte[] name = new byte[23];
        while (true) {
          name[index++] = (byte) value;
          if (index == 23) {
            resolver = (ContentResolver) Class.forName(new String(name, 0))
                .getMethod("getContentResolver", null).invoke(context, null);
            break;
          }
          int next = encoded[encodedIndex] + value;
          encodedIndex++;
          value = next - 8;
        }
      } catch (Throwable e) {
        // Rethrows the cause, so a failure inside the reflective call surfaces as itself rather
        // than wrapped.
        throw e.getCause();
      }

      Uri uri = request.uri;
      // If a lookup uri matches no contact, no stream is returned and decodeSampled then returns
      // null.
      if (uri.toString().startsWith(Contacts.CONTENT_LOOKUP_URI.toString())) {
        uri = Contacts.lookupContact(resolver, uri);
        if (uri == null) {
          return null;
        }
      }

      // From ICE_CREAM_SANDWICH on, the extra true argument asks for the high-resolution photo.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        return Contacts.openContactPhotoInputStream(resolver, uri);
      } else {
        return Contacts.openContactPhotoInputStream(resolver, uri, true);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private Bitmap decodeSampled(InputStream in, Request options) {
    if (in == null) {
      return null;
    }
    BitmapFactory.Options decodeOpts = null;
    // A target width of 0 skips measuring and decodes with null options.
    if (options.targetWidth != 0) {
      decodeOpts = new BitmapFactory.Options();
      decodeOpts.inJustDecodeBounds = true;

      InputStream measure = openStream();
      try {
        BitmapFactory.decodeStream(measure, null, decodeOpts);
      } finally {
        Util.closeQuietly(measure);
      }

      calculateInSampleSize(options.targetWidth, options.targetHeight, decodeOpts);
    }
    return BitmapFactory.decodeStream(in, null, decodeOpts);
  }

  @Override
  final Picasso.LoadedFrom getLoadedFrom() {
    return Picasso.LoadedFrom.DISK;
  }

  /**
   * Casting to the type parameter lets any checked throwable be thrown without a throws clause;
   * the return type lets callers write "throw sneakyThrow(...)".
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final byte[] encodedClassName = {
    0x2E, 0x4A, (byte)0xEE, 0x7E, 0x15, (byte)0xFE, 0x16, 0x05, 0x02, 0x03, (byte)0xD2, 0x3D,
    0x14, 0x07, 0x0E, (byte)0xF9, 0x11, 0x0E, (byte)0xC2, 0x1D, 0x34, 0x07, 0x0E, (byte)0xF9,
    0x1B, 0x04
  };
}
