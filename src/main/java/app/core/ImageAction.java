package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.WeakReference;

/**
 * Base of ImageViewAction and AvatarTarget: one load's target, held weakly, and what to show on
 * error. Picasso keeps its own Action package-private, so nothing hands these to it.
 */
abstract class ImageAction<T> {

  final WeakReference<T> target;
  final boolean noFade;
  final int errorResId;
  final Drawable errorDrawable;

  ImageAction(Picasso loader, T target, Request request, boolean skipCache, boolean noFade,
      int errorResId, Drawable errorDrawable, String key) {
    this.target = new WeakReference<T>(target);
    this.noFade = noFade;
    this.errorResId = errorResId;
    this.errorDrawable = errorDrawable;
  }

  abstract void complete(Bitmap result, Picasso.LoadedFrom from);

  abstract void error();

  void clear() {
  }
}
