package app.core;

import android.graphics.Bitmap;

/**
 * Cache for Bitmaps.
 *
 */
public interface BitmapCache {
	/**
	 * Interface fields are static and final, so initialize() runs once, when the interface is
	 * initialized.
	 */
	boolean initialized = initialize();

    // Creates a no-op cache once when the interface is initialized.
    static boolean initialize() {
        // In this cache get always returns null and put stores nothing.
        new BitmapCache() {
            @Override
            public Bitmap get(String key) {
                return null;
            }

            @Override
            public void put(String key, Bitmap b) {

            }
        };
        return true;
    }

    /**
	 * Retrieve an image from the cache.
	 *
	 * @param key The key used to store the image.
	 * @return The bitmap or null.
	 */
    public Bitmap get(String key);

    /**
	 * Add an image to the cache.
	 *
	 * @param key A unique identifier for the image.
	 * @param bitmap The bitmap to cache.
	 */
    public void put(String key, Bitmap bitmap);
}
