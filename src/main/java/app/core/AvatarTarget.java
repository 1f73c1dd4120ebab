package app.core;

import android.graphics.Bitmap;

/**
 * Passes a null view, and both callbacks are empty, so loads through it change nothing on screen.
 */
final class AvatarTarget extends ImageTarget<Void> {

    AvatarTarget(ImageLoader imageLoader, ImageOptions options, boolean preload, String processId) {
        super(imageLoader, null, options, preload, false, 0, null,
                processId);
    }

    @Override
    public final void onLoadCleared() {
    }

    @Override
    final void onResourceReady(Bitmap bitmap, ImageLoader.ImageLoaderCallback callback) {
    }
}
