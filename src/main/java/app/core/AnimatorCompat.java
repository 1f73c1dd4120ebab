/*
 * Thin static pass-throughs to the platform animator frame delay and a view's layer-type setter.
 */
package app.core;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.view.View;

class AnimatorCompat {
	static long getFrameDelay() {
		return ValueAnimator.getFrameDelay();
	}

	public static void setLayerType(View view, int layerType, Paint paint) {
		view.setLayerType(layerType, paint);
	}
}
