/*
 * Runs when the zoom-in animation ends: it shows the gallery check image and makes a tap anywhere
 * on the root layout start animateOut.
 */
package app.core;

import android.view.View;

import com.alvatro.cyfr.R;

final class ZoomInEndListener extends AnimatorListener {
    final ZoomImageActivity activity;


    ZoomInEndListener(ZoomImageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // check_image exists only in the zoom_from_gallery layout, so it is shown only there.
        if (activity.getIntent().getExtras().getInt("layout") == R.layout.zoom_from_gallery)
            activity.checkImage.setVisibility(View.VISIBLE);
        // The tap-to-close listener is set only after the zoom-in ends, so a tap mid-zoom does not
        // start the zoom-out.
        activity.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                activity.animateOut();
            }
        });
    }
}
