/*
 * Wraps a Picasso request as an ImageAction with no target, whose error and completion handlers
 * both do nothing, so the loaded result is discarded here.
 */
package app.core;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

final class AvatarTarget extends ImageAction<Void> {

    AvatarTarget(Picasso imageLoader, Request options, boolean preload, String processId) {
        super(imageLoader, null, options, preload, false, 0, null,
                processId);
    }

    @Override
    public final void error() {
    }

    @Override
    final void complete(Bitmap bitmap, Picasso.LoadedFrom callback) {
    }
}
