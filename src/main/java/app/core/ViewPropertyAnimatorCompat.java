/*
 * Declares a fluent animator API for a View, with property setters, timing options and start.
 * forView keeps one instance per view in a weak-keyed map, so the same view gets the same animator
 * and the entry can go once the view is collected. The concrete class is chosen on first request
 * from the API level.
 */
package app.core;

import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.WeakHashMap;

/**
 * Compatibility implementation of the android.view.ViewPropertyAnimator API
 */
public abstract class ViewPropertyAnimatorCompat {
	private static final WeakHashMap<View, ViewPropertyAnimatorCompat> sViewPropertyAnimatorCompatMap =
			new WeakHashMap<View, ViewPropertyAnimatorCompat>(0);

	public static ViewPropertyAnimatorCompat forView(View view) {
		ViewPropertyAnimatorCompat result = sViewPropertyAnimatorCompatMap.get(view);
		if (result == null) {
			// Build.VERSION.SDK is a string, so it is parsed; a non-numeric value would throw
			// NumberFormatException.
			final int sdkInt = Integer.valueOf(Build.VERSION.SDK);
			if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				result = new ViewPropertyAnimatorIcs(view);
			} else if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
				result = new ViewPropertyAnimatorHoneycomb(view);
			} else {
				result = new ViewPropertyAnimatorStub(view);
			}
			sViewPropertyAnimatorCompatMap.put(view, result);
		}
		return result;
	}

	public abstract ViewPropertyAnimatorCompat withDefaultStartDelay();

	public abstract ViewPropertyAnimatorCompat translationX(float value);

	public abstract ViewPropertyAnimatorCompat setDuration(long duration);

	public abstract ViewPropertyAnimatorCompat setInterpolator(AccelerateDecelerateInterpolator interpolator);

	public abstract ViewPropertyAnimatorCompat setListener(AnimatorListener listener);

	public abstract void start();

	public abstract ViewPropertyAnimatorCompat translationY(float value);

	public abstract ViewPropertyAnimatorCompat scaleX(float value);

	public abstract ViewPropertyAnimatorCompat scaleY(float value);

	public abstract ViewPropertyAnimatorCompat alpha(float value);
}
