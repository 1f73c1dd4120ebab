/*
 * Delivers the outcome of an image load to the ImageView held by the parent action, showing the
 * bitmap on success or an error image on failure, then notifying an optional callback. If the
 * target reference has been cleared, both paths return at once and the callback is not called.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

final class ImageViewAction extends ImageAction<ImageView> {

    private Callback callback;

    ImageViewAction(Picasso picasso, ImageView imageView, Request request, boolean skipCache, boolean noFade, int errorResId, Drawable errorDrawable, String key, Callback callback) {
        super(picasso, imageView, request, skipCache, noFade, errorResId, errorDrawable, key);
        this.callback = callback;
    }

    @Override
    public final void complete(Bitmap result, Picasso.LoadedFrom from) {
        // A null bitmap breaks the completion contract and is reported as an AssertionError that
        // includes the action's description.
        if (result == null) {
            throw new AssertionError(String.format("Attempted to complete action with no result!\n%s", this));
        }
        ImageView target = this.target.get();
        if (target == null) {
            return;
        }
        // noFade is passed through so the caller's choice of fade applies when the bitmap is
        // shown.
        MarkerDrawable.setImage(target, target.getContext(), result, from, this.noFade);
        if (this.callback != null) {
            this.callback.onSuccess();
        }
    }

    @Override
    public final void error() {
        ImageView target = this.target.get();
        if (target == null) {
            return;
        }
        // 0 means no error resource; then the error drawable shows, and without one the view
        // keeps its current image.
        if (this.errorResId != 0) {
            target.setImageResource(this.errorResId);
        } else if (this.errorDrawable != null) {
            target.setImageDrawable(this.errorDrawable);
        }
        if (this.callback != null) {
            this.callback.onError();
        }
    }

    @Override
    final void clear() {
        // Once the callback is dropped here, a later complete or error notifies no one.
        super.clear();
        if (this.callback != null) {
            this.callback = null;
        }
    }
}
