package app.core;

import android.graphics.Bitmap;

/**
 * Callback for an asynchronous bitmap load.
 */
public interface BitmapListener
{
	void onLoadStarted();

	/**
	 * Called with the loaded bitmap after onLoadStarted.
	 */
	void onBitmapLoaded(Bitmap bmp);	
}
