package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Callback for an asynchronous bitmap load.
 */
public interface BitmapListener extends Target
{
	/** Picasso holds a Target weakly: a listener made for one load is kept here until its callback. */
	Set<BitmapListener> LOADING = Collections.synchronizedSet(new HashSet<BitmapListener>());

	void onLoadStarted();

	/**
	 * Called with the loaded bitmap; a failed load calls onLoadStarted instead.
	 */
	void onBitmapLoaded(Bitmap bmp);	

	default void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) { LOADING.remove(this); onBitmapLoaded(bmp); }

	default void onBitmapFailed(Drawable errorDrawable) { LOADING.remove(this); onLoadStarted(); }

	default void onPrepareLoad(Drawable placeHolderDrawable) { }
}
