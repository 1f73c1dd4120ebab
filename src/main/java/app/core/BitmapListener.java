package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Callback for an asynchronous bitmap load.
 */
public interface BitmapListener extends Target
{
	void onLoadStarted();

	/**
	 * Called with the loaded bitmap; a failed load calls onLoadStarted instead.
	 */
	void onBitmapLoaded(Bitmap bmp);	

	default void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) { onBitmapLoaded(bmp); }

	default void onBitmapFailed(Drawable errorDrawable) { onLoadStarted(); }

	default void onPrepareLoad(Drawable placeHolderDrawable) { }
}
