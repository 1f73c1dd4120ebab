/*
 * Loads a bitmap for an image request from a content URI and reports it as loaded from disk.
 * decodeContent gets a ContentResolver from the stored context through a reflective call. When a
 * target width is set, it first reads only the image bounds to choose a sample size. It then opens
 * the URI a second time to decode the bitmap. Any failure, checked or not, is rethrown to the
 * caller through sneakyThrow.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.internal.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.io.InputStream;

class ContentBitmapLoader extends BitmapLoader
{
  /**
   * Byte table that the loop in decodeContent steps through to build the class name for the
   * reflective lookup; the loop reads entries from index 4 to the end.
   */
  private static final byte[] ENCODED = {93, -85, -120, 107, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};
  final Context context;

  ContentBitmapLoader (Context context, String prefix)
  {
    super (prefix);

    this.context = context;
  }

  @Override
  Bitmap decode (Request options) { return decodeContent (options); }

  @Override
  final Picasso.LoadedFrom getLoadedFrom () { return Picasso.LoadedFrom.DISK; }

  protected final Bitmap decodeContent (Request options)
  {
    try
    {
      Context context = this.context;
      ContentResolver contentResolver;

      try
      {
        // Decode a class name and call getContentResolver on the context through reflection
        int index = 3;
        byte[] bytes = ENCODED;
        int position = 0;
        int value = 97;
        // Holds 23 bytes; each byte after the first is the previous value minus the next table
        // entry minus 8.
        byte[] buffer = new byte [23];

        while (true)
        {
          buffer [position] = (byte) value;
          index ++;

          // The name is built only after position 22 is written, so the whole buffer is filled
          // before the String(byte[], hibyte) constructor turns each byte into a char.
          if (position == 22)
          {
            contentResolver = (ContentResolver) (Class.forName (new String (buffer, 0)))
                .getMethod ("getContentResolver", null).invoke (context, null);
            break;
          }

          byte b = bytes [index];
          position ++;
          value = value - b - 8;
        }
      }
      catch (Throwable localThrowable)
      { throw localThrowable.getCause (); }

      BitmapFactory.Options decodeOptions = null;

      // A target width of 0 means no resize was requested, so decodeOptions stays null and the
      // image decodes at full size.
      if (options.targetWidth != 0)
      {
        decodeOptions = new BitmapFactory.Options ();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels; the stream
        // is closed because a content stream can't be rewound for the second pass.
        decodeOptions.inJustDecodeBounds = true;

        InputStream inputStream = null;

        try
        { BitmapFactory.decodeStream (inputStream = contentResolver.openInputStream (options.uri), null, decodeOptions); }
        finally
        { Util.closeQuietly (inputStream); }

        // The same options object, now holding the bounds, is passed to calculateInSampleSize and
        // then reused for the real decode below.
        calculateInSampleSize (options.targetWidth, options.targetHeight, decodeOptions);
      }

      // A fresh stream is opened because the one from the bounds pass is already consumed and
      // closed.
      InputStream inputStream = contentResolver.openInputStream (options.uri);

      try
      { return BitmapFactory.decodeStream (inputStream, null, decodeOptions); }
      finally
      { Util.closeQuietly (inputStream); }
    }
    catch (Throwable throwable)
    { throw sneakyThrow (throwable); }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  { throw (T) thrown; }
}
