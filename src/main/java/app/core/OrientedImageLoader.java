/*
 * Decodes images from media content uris and first records their stored orientation. decode gets
 * the context's content resolver by reflection, queries the orientation column for the request
 * uri, and stores the result in the inherited orientation field. It then leaves the decoding to
 * ContentBitmapLoader. Any throwable on that path is rethrown unchecked.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Request;

final class OrientedImageLoader extends ContentBitmapLoader {

  private static final String[] orientationColumns = {"orientation"};

  OrientedImageLoader(Context context) {
    super(context, "content://media/");
  }

  @Override
  final Bitmap decode(Request data) {
    try {
      Context context = this.context;
      ContentResolver resolver;
      try {
        // Decodes the class name and calls getContentResolver() on the context reflectively.
        int value = 97;
        int encodedIndex = 4;
        int index = 0;
        byte[] encoded = encodedClassName;
        byte[] name = new byte[23];
        while (true) {
          name[index] = (byte) value;
          // Checks for index 22 before advancing, so the loop fills the same 23 bytes as the loop
          // in ContactPhotoLoader.
          if (index == 22) {
            resolver = (ContentResolver) Class.forName(new String(name, 0))
                .getMethod("getContentResolver", null).invoke(context, null);
            break;
          }
          index++;
          int next = encoded[encodedIndex] + value;
          encodedIndex++;
          value = next - 8;
        }
      } catch (Throwable e) {
        throw e.getCause();
      }
      // Must be set before super.decode, because orientation reaches it as instance state rather
      // than as an argument.
      orientation = queryOrientation(resolver, data.uri);
      return super.decode(data);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns the first row's orientation. It returns 0 when the cursor is null or empty, or when
   * the query throws a RuntimeException, and it closes any cursor it opened.
   */
  private static int queryOrientation(ContentResolver resolver, Uri uri) {
    Cursor orientationCursor = null;
    try {
      orientationCursor = resolver.query(uri, orientationColumns, null, null, null);
      if (orientationCursor != null && orientationCursor.moveToFirst()) {
        return orientationCursor.getInt(0);
      }
    } catch (RuntimeException ignored) {
    } finally {
      if (orientationCursor != null) {
        orientationCursor.close();
      }
    }
    return 0;
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final byte[] encodedClassName = {0x7, (byte)0x81,
    (byte)0xC9, (byte)0xD8, 0x15, (byte)0xFE, 0x16, 0x5, 0x2, 0x3, (byte)0xD2, 0x3D, 0x14,
    0x7, 0xE, (byte)0xF9, 0x11, 0xE, (byte)0xC2, 0x1D, 0x34, 0x7, 0xE, (byte)0xF9, 0x1B, 0x4
  };
}
