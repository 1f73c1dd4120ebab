package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Base of the project's loaders: handles every uri under its prefix and decodes it through decode(),
 * turned by the orientation a loader may set.
 */
abstract class BitmapLoader extends RequestHandler {

  private final String prefix;
  /** The request being decoded; one instance serves all of Picasso's threads, hence load is synchronized. */
  Request request;
  int orientation;

  BitmapLoader(String prefix) {
    this.prefix = prefix;
  }

  abstract Bitmap decode(Request request);

  abstract Picasso.LoadedFrom getLoadedFrom();

  @Override
  public boolean canHandleRequest(Request request) {
    return request.uri != null && request.uri.toString().startsWith(prefix);
  }

  @Override
  public synchronized Result load(Request request, int networkPolicy) {
    this.request = request;
    orientation = 0;
    Bitmap bitmap = decode(request);
    if (bitmap == null) {
      return null;
    }
    if (orientation != 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(orientation);
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    return new Result(bitmap, getLoadedFrom());
  }

  /** Sets inSampleSize from the bounds just read and turns the options to a full decode. */
  static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
    int sampleSize = 1;
    if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
      int heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
      int widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
      sampleSize = Math.min(heightRatio, widthRatio);
    }
    options.inSampleSize = sampleSize;
    options.inJustDecodeBounds = false;
  }
}
