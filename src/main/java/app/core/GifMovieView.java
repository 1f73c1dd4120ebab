/*
 * Draws a Movie scaled to fit and centred. While not paused, each draw works out the frame time
 * from the uptime clock and startTime, then posts another invalidate, so frames keep coming until
 * it is paused. setPaused moves startTime back by the time last shown, so playback resumes from
 * there.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF, looping, scaled to fit the view and centred.
 */
public class GifMovieView extends View {
    private Movie movie;
    private int movieTime;
    private long startTime;
    /**
     * It starts paused, so nothing animates until setPaused(false) is called.
     */
    private boolean paused = true;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie does not draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        invalidate();
    }

    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // The clock restarts from the current frame.
        startTime = SystemClock.uptimeMillis() - movieTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        if (!paused) {
            // A movie that reports zero duration loops over an assumed 1000 ms.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movieTime = (int) ((SystemClock.uptimeMillis() - startTime) % duration);
        }
        movie.setTime(movieTime);
        // The smaller ratio keeps the whole movie visible. A 100x50 movie in a 300x300 view scales
        // by 3 to 300x150 and is moved 75 pixels down.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused) {
            postInvalidateOnAnimation();
        }
    }
}
