// Stand-in for the Google Play services map engine (it lives in the Play services app): a plain view that keeps
// the markers and the camera, turns a tap into a coordinate around the camera target, and shows each marker as a
// bubble; a tap on a marker shows its info text, a tap on the shown info is the info-window click.
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class MapHost implements LifecycleDelegate.Delegate, GeoMap.Delegate, MapSettings.Delegate {
    private final Context context;
    public FrameLayout view;
    public Coordinate target = new Coordinate(0, 0);
    public float zoom = 2;
    private MapClickBridge clickListener;
    private InfoWindowClickBridge infoListener;
    private LongClickBridge longClickListener;
    public final ArrayList<HostMarker> markers = new ArrayList<HostMarker>();

    public MapHost(Context context) {
        this.context = context;
    }

    @Override
    public void onInflate(ObjectWrapper activity, MapOptions options, Bundle savedState) {
    }

    @Override
    public void onCreate(Bundle savedState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        view = new FrameLayout(context);
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                click(toCoordinate(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longClick(toCoordinate(e.getX(), e.getY()));
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
    }

    @Override
    public GeoMap.Delegate getMap() {
        return view == null ? null : this;
    }

    @Override
    public MapSettings.Delegate getUiSettings() {
        return this;
    }

    /**
     * Empty, unlike UiSettings, which shows or hides the zoom buttons; the next two setters
     * likewise change nothing, where the public map shows the my-location button and layer.
     */
    @Override
    public void setZoomControlsEnabled(boolean enabled) {
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
    }

    @Override
    public void setOnMapClickListener(MapClickBridge listener) {
        clickListener = listener;
    }

    @Override
    public void setOnInfoWindowClickListener(InfoWindowClickBridge listener) {
        infoListener = listener;
    }

    @Override
    public void setOnMapLongClickListener(LongClickBridge listener) {
        longClickListener = listener;
    }

    @Override
    public void moveCamera(ObjectWrapper update) {
        Object[] camera = Wrapper.unwrap(update);
        target = (Coordinate) camera[0];
        if (camera[1] != null) {
            zoom = (Float) camera[1];
        }
        for (HostMarker marker : markers) {
            marker.place();
        }
    }

    @Override
    public Marker.Delegate addMarker(MarkerOptions options) {
        // Only the position is read; the icon in MarkerOptions is ignored, unlike the public map,
        // which draws it.
        HostMarker marker = new HostMarker(options.position);
        markers.add(marker);
        return marker;
    }

    /** A tap on the map at a point (the view's taps come here too). */
    public void click(Coordinate point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    public void longClick(Coordinate point) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(point);
        }
    }

    public void clickInfoWindow(HostMarker marker) {
        if (infoListener != null) {
            infoListener.onInfoWindowClick(marker);
        }
    }

    /** 256 pixels show the whole world at zoom 0; each zoom step halves the degrees per pixel. */
    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, zoom));
    }

    /**
     * Latitude is linear in pixels here, unlike Google Maps' Web Mercator projection, and is
     * neither clamped nor wrapped; at zoom 2 a pixel is 360/1024 ≈ 0.35 degrees, so a tap 100
     * pixels above centre gives about 35.2 degrees north of the target.
     */
    public Coordinate toCoordinate(float x, float y) {
        double degrees = degreesPerPixel();
        return new Coordinate(target.latitude - (y - view.getHeight() / 2f) * degrees,
                target.longitude + (x - view.getWidth() / 2f) * degrees);
    }

    public final class HostMarker implements Marker.Delegate {
        private Coordinate position;
        public String infoText;
        public boolean infoShown;
        public final TextView bubble = new TextView(context);

        HostMarker(Coordinate position) {
            this.position = position;
            bubble.setBackgroundColor(Color.WHITE);
            bubble.setTextColor(Color.BLACK);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoShown) {
                        clickInfoWindow(HostMarker.this);
                    } else {
                        showInfo();
                    }
                }
            });
            view.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setInfoText(null);
            place();
        }

        @Override
        public void setInfoText(String text) {
            infoText = text;
            infoShown &= text != null;
            bubble.setText(infoShown ? infoText : "\u25BC");
        }

        @Override
        public void showInfo() {
            infoShown = infoText != null;
            setInfoText(infoText);
        }

        @Override
        public void setPosition(Coordinate position) {
            this.position = position;
            place();
        }

        @Override
        public Coordinate getPosition() {
            return position;
        }

        /**
         * Uses the same linear scale as toCoordinate.
         */
        void place() {
            bubble.setTranslationX((float) ((position.longitude - target.longitude) / degreesPerPixel()));
            bubble.setTranslationY((float) ((target.latitude - position.latitude) / degreesPerPixel()));
        }
    }
}
