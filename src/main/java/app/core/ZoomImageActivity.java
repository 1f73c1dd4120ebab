/*
 * Shows one image or GIF full screen. For still images on first creation, it zooms the view out of
 * the thumbnail rectangle given in the extras, and back into it on dismissal. onCreate reads the
 * extras and fills either a GIF view through GifLoadTask or an ImageView through Picasso. A
 * one-shot pre-draw listener then measures the view, stores offsetX/offsetY and scaleX/scaleY
 * mapping it onto the thumbnail, and calls animateIn. ZoomInEndListener arms tap-to-close once the
 * zoom ends. Back and that tap both call animateOut, which replays the stored offsets and scales
 * in reverse and, for the gallery layout, returns the selection state.
 */
package app.core;

import android.content.Intent;
import android.graphics.Movie;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@SuppressWarnings("deprecation")
public class ZoomImageActivity extends ActionBarActivity {
    /**
     * Gallery pick state, toggled by the check image and sent back in the result by animateOut.
     */
    private boolean selected;
    RelativeLayout rootLayout;
    /**
     * Translation in pixels from the view's on-screen position to the thumbnail's; written by the
     * pre-draw listener, read by animateIn and animateOut.
     */
    int offsetX;
    int offsetY;
    /**
     * Thumbnail size over view size per axis, used as the start scale of the zoom-in and the end
     * scale of the zoom-out.
     */
    float scaleY;
    float scaleX;
    ImageView checkImage;
    private final static AccelerateDecelerateInterpolator interpolator;
    /**
     * Configuration orientation at launch, read from the "orientaion" extra; animateOut compares
     * it with the current one.
     */
    private int orientation;
    private View mediaView;

     static {
        new DecelerateInterpolator();
        new AccelerateInterpolator();
        interpolator = new AccelerateDecelerateInterpolator();
    }

    static void showTooLargeToast() {
        Toast.makeText(MainApplication.getInstance(), R.string.too_large, Toast.LENGTH_LONG).show();
    }

    // Places the view over the thumbnail's bounds, then animates it to full size while fading in the background
    static void animateIn(ZoomImageActivity activity) {
        View view = activity.mediaView;
        if (ViewProxy.needsProxy) {
            ViewProxy.wrap(view).setPivotX(0.0f);
        } else {
            view.setPivotX(0.0f);
        }
        view = activity.mediaView;
        if (ViewProxy.needsProxy) {
            ViewProxy.wrap(view).setPivotY(0.0f);
        } else {
            view.setPivotY(0.0f);
        }
        view = activity.mediaView;
        float scaleX = activity.scaleX;
        // On the proxy path the value is written only when it changes, and the bounds are
        // recomputed first from the live view if it still exists.
        if (ViewProxy.needsProxy) {
            ViewProxy proxy = ViewProxy.wrap(view);
            if (proxy.scaleX != scaleX) {
                View target = proxy.viewRef.get();
                if (target != null) {
                    proxy.computeRect(proxy.bounds, target);
                }
                proxy.scaleX = scaleX;
                proxy.invalidateAfterUpdate();
            }
        } else {
            view.setScaleX(scaleX);
        }
        view = activity.mediaView;
        float scaleY = activity.scaleY;
        if (ViewProxy.needsProxy) {
            ViewProxy proxy = ViewProxy.wrap(view);
            if (proxy.scaleY != scaleY) {
                View target = proxy.viewRef.get();
                if (target != null) {
                    proxy.computeRect(proxy.bounds, target);
                }
                proxy.scaleY = scaleY;
                proxy.invalidateAfterUpdate();
            }
        } else {
            view.setScaleY(scaleY);
        }
        ParcelHelper.setOffsetX(activity.mediaView, activity.offsetX);
        view = activity.mediaView;
        float translationY = activity.offsetY;
        if (ViewProxy.needsProxy) {
            ViewProxy proxy = ViewProxy.wrap(view);
            if (proxy.translationY != translationY) {
                View target = proxy.viewRef.get();
                if (target != null) {
                    proxy.computeRect(proxy.bounds, target);
                }
                proxy.translationY = translationY;
                proxy.invalidateAfterUpdate();
            }
        } else {
            view.setTranslationY(translationY);
        }
        view = activity.mediaView;
        if (ViewProxy.needsProxy) {
            // The view starts at 0.55 alpha and reaches full opacity within 10 ms.
            ViewProxy.wrap(view).setAlpha(0.55f);
        } else {
            view.setAlpha(0.55f);
        }
        ViewPropertyAnimatorCompat.forView(activity.mediaView).setDuration(10L).alpha(1.0f).start();
        // Scale returns to 1 and translation to 0 over 250 ms, so the view grows from the
        // thumbnail rectangle to its laid-out place; ZoomInEndListener runs at the end.
        ViewPropertyAnimatorCompat.forView(activity.mediaView)
                .setDuration(250L)
                .setInterpolator(interpolator)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .translationX(0.0f)
                .translationY(0.0f)
                .setListener(new ZoomInEndListener(activity));
        // The background fades in over 350 ms, outlasting the 250 ms zoom.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(activity.rootLayout.getBackground(), "alpha", new int[]{0, 255});
        backgroundAnimator.setDuration(350L);
        backgroundAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras;
        final String path = (extras = getIntent().getExtras()).getString("path");
        String mime = extras.getString("mimetype");
        final String uri = extras.getString("uri");
        final long size = extras.getLong("size");
        final int top = extras.getInt("top");
        final int left = extras.getInt("left");
        final int width = extras.getInt("width");
        final int height = extras.getInt("height");
        final boolean isGif = "image/gif".equals(mime);
        orientation = extras.getInt("orientaion");
        // The caller picks the layout; only zoom_from_gallery has the check image and returns a
        // result.
        int layoutId = getIntent().getExtras().getInt("layout");
        selected = extras.getBoolean("selected");
        setContentView(layoutId);
        rootLayout = (RelativeLayout) findViewById(R.id.topLevelLayout);
        if (layoutId == R.layout.zoom_from_gallery){
            checkImage = (ImageView) findViewById(R.id.check_image);
            // Image level 1 shows the checked state, 0 the unchecked one.
            checkImage.setImageLevel(selected ? 1 : 0);
            checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // 6291456 is 6 × 1024 × 1024 bytes; a larger item cannot be selected, a toast
                    // appears and selected stays as it was.
                    if (size > 6291456) {
                        ZoomImageActivity.showTooLargeToast();
                        return;
                    }
                    selected = !selected;
                    checkImage.setImageLevel(selected ? 1 : 0);
                }
            });
        }
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Only a GIF without a local path takes the Movie route; a GIF with a path goes through
        // Picasso.
        if (path == null && isGif){
            mediaView = findViewById(R.id.gif);
            new GifLoadTask() {

                @Override
                public final void onPreExecute() {
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);
                }

                @Override
                public final void onPostExecute(Object o) {
                    Movie movie = (Movie) o;
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    if (movie == null) {
                        finish();
                    }
                    ((GifMovieView) mediaView).setMovie(movie);
                    ((GifMovieView) mediaView).setMovieTime(0);
                    ((GifMovieView) mediaView).setPaused(false);
                    // Once the Movie is set, the GIF view is sized to the full screen pixel
                    // dimensions.
                    mediaView.getLayoutParams().height = screenHeight;
                    mediaView.getLayoutParams().width = screenWidth;
                    mediaView.requestLayout();
                }
            }.execute(new String[]{uri});
        }
        else {
            mediaView = findViewById(R.id.imageView);
            ImageView view = (ImageView) mediaView;
            // A remote uri or a local file is resized to the screen and scaled with centerInside,
            // so the whole image fits.
            if (path == null) {
                RequestCreator request = Picasso.with(this).load(uri);
                request.resize(screenWidth, screenHeight);
                request.centerInside();
                request.into(view, null);
            } else {
                RequestCreator request = Picasso.with(this).load(Uri.fromFile(new File(path)));
                request.resize(screenWidth, screenHeight);
                request.centerInside();
                request.into(view, null);
            }
        }
        mediaView.setVisibility(View.VISIBLE);
        // GIFs and recreated activities get no zoom: the background is made opaque at once and no
        // pre-draw listener is added.
        if (isGif || savedInstanceState != null) {
            rootLayout.getBackground().setAlpha(255);
            return;
        }
        ViewTreeObserver observer = mediaView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                private ZoomImageActivity activity;
                private int startTop;
                private int startLeft;
                private int startWidth;
                private int startHeight;

                {
                    activity = ZoomImageActivity.this;

                    this.startLeft = left;
                    this.startTop = top;
                    this.startHeight = height;
                    this.startWidth = width;
                }

                @Override
                public final boolean onPreDraw() {
                    // The listener removes itself first, so the measurements and animateIn happen
                    // once.
                    activity.mediaView.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] location = new int[2];
                    activity.mediaView.getLocationOnScreen(location);
                    // The starting offsets are the thumbnail's screen position minus the view's
                    // own screen position.
                    activity.offsetX = startLeft - location[0];
                    activity.offsetY = startTop - location[1];
                    int height = startHeight;
                    int width = startWidth;
                    if (activity.mediaView.getHeight() == 0)
                        activity.mediaView.requestLayout();
                    float scale;
                    // Example: a 1080×1920 view at (0,0) and a 200×200 thumbnail at (100,300).
                    // height = 200/1080×1920 = 355, offsetY = 300 − (355−200)/2 = 300 − 77 = 223.
                    // Both scales then come out at about 0.185, keeping the view's aspect and
                    // centring it vertically on the thumbnail.
                    if (activity.mediaView.getHeight() > activity.mediaView.getWidth()) {
                        height = (int) ((float) startWidth / activity.mediaView.getWidth() * (float) activity.mediaView.getHeight());
                        activity.offsetY = activity.offsetY - ((height - startHeight)/2);
                    } else {
                        // A landscape or square view is instead matched on height, and its extra
                        // width is centred horizontally on the thumbnail.
                        width = (int) ((float) startHeight / activity.mediaView.getHeight() * (float) activity.mediaView.getWidth());
                        activity.offsetX = activity.offsetX - ((width - startWidth)/2);
                    }
                    scale = (float)height / (float)activity.mediaView.getHeight();
                    activity.scaleX = (float)width / (float)activity.mediaView.getWidth();
                    activity.scaleY = scale;
                    ZoomImageActivity.animateIn(activity);
                    // Returning true lets this frame draw.
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back runs the zoom-out first; finish is called when that animation ends.
        animateOut();
    }

    final void animateOut() {
        // In gallery mode the path, mimetype and selected flag are returned with RESULT_OK so the
        // caller can update its selection.
        if (getIntent().getExtras().getInt("layout") == R.layout.zoom_from_gallery){
            Intent intent = new Intent();
            intent.putExtra("path", getIntent().getStringExtra("path"));
            intent.putExtra("mimetype", getIntent().getStringExtra("mimetype"));
            intent.putExtra("selected", selected);
            setResult(RESULT_OK, intent);
        }
        boolean orientationChanged = false;
        // After an orientation change the launch-time thumbnail position no longer applies. The
        // view therefore scales about its centre with zero offset, shrinking in place.
        if (getResources().getConfiguration().orientation != orientation) {
            orientationChanged = true;
            View view = mediaView;
            // getWidth()/2 is integer division, so an odd width rounds down before the conversion
            // to float.
            float pivotX = mediaView.getWidth() / 2;
            if (ViewProxy.needsProxy) {
                ViewProxy.wrap(view).setPivotX(pivotX);
            } else {
                view.setPivotX(pivotX);
            }
            view = mediaView;
            float pivotY = mediaView.getHeight() / 2;
            if (ViewProxy.needsProxy) {
                ViewProxy.wrap(view).setPivotY(pivotY);
            } else {
                view.setPivotY(pivotY);
            }
            offsetX = 0;
            offsetY = 0;
        }
        // The zoom-in is reversed over 250 ms back to the stored scale and offsets, and the
        // activity finishes when it ends.
        ViewPropertyAnimatorCompat.forView(mediaView)
                .setDuration(250)
                .setInterpolator(interpolator)
                .scaleX(scaleX)
                .scaleY(scaleY)
                .translationX(offsetX)
                .translationY(offsetY)
                .setListener(new AnimatorListener() {

                    @Override
                    public final void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The check image is hidden as soon as the zoom-out starts.
                        if (getIntent().getExtras().getInt("layout") == R.layout.zoom_from_gallery)
                            checkImage.setVisibility(View.GONE);
                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });

        // Alpha fades to 0 over 100 ms.
        ViewPropertyAnimatorCompat.forView(mediaView).withDefaultStartDelay().setDuration(100).alpha((float) 0);
        if (orientationChanged) {
            ViewPropertyAnimatorCompat.forView(mediaView).alpha(0.0f);
        }

        // The background alpha animates to 0 over 350 ms.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(rootLayout.getBackground(), "alpha", new int[]{0});
        backgroundAnimator.setDuration(350);
        backgroundAnimator.start();
    }

    /**
     * Subclasses supply onPreExecute and onPostExecute; doInBackground decodes the first uri
     * passed to execute into a Movie.
     */
    public abstract static class GifLoadTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            return decodeMovie((String[])params);
        }

        private static Movie decodeMovie(String... uris) {
            try {
                // The GIF is fetched through Picasso's UrlConnectionDownloader, passing 0 as the
                // policy argument.
                Downloader.Response result = new UrlConnectionDownloader(MainApplication.getInstance()).load(Uri.parse(uris[0]), 0);

                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(result.getInputStream());
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // The stream is copied byte by byte into memory because Movie.decodeByteArray
                    // needs the whole file as one array.
                    for (int result2 = bis.read(); result2 >= 0; result2 = bis.read()) {
                        buf.write(result2);
                    }
                    buf.flush();
                    byte[] bArray;
                    return Movie.decodeByteArray(bArray = buf.toByteArray(), 0, bArray.length);
                } finally {
                    // The stream is closed in finally, and any exception from download or decoding
                    // yields null.
                    if (bis != null) {
                        bis.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }


    }


    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the window transition, so only the view's own
        // zoom-out is seen.
        overridePendingTransition(0, 0);
    }

}
