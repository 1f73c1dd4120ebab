/*
 * Shows a line of text passed in the launching intent in one large view, with text size and colour
 * scheme taken from two more intent extras. Swiping the view sideways steps it through the modes
 * of DazzlTextView.DazzlMode, and a double tap returns it to NORMAL. Each mode change stops the
 * animation, swaps the mode and starts the animation again. Every creation posts MANUAL_DAZZL on
 * the shared event bus, and FIRST_MANUAL_DAZZL is also posted when the user's rewards lack it.
 */
package app.core;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

public class DazzlActivity extends ServiceBoundActivity {
    /**
     * The initial value is always overwritten in onCreate by the "dazzl" intent extra, which may
     * be null.
     */
    private String text = "Acme Dazzl";

    DazzlTextView dazzlView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dazzl_activity);

        text = this.getIntent().getStringExtra("dazzl");

        // Pads the text with a space on each side; a null extra is passed on unpadded.
        if (text != null) {
            text = " " + text + " ";
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String size = this.getIntent().getStringExtra("size");
        String style = this.getIntent().getStringExtra("style");
        dazzlView = (DazzlTextView) this.findViewById(R.id.dazzl);

        // Sizes are in scaled pixels: "Medium" gives 160, "Small" gives 120, and any other value,
        // null included, keeps 200.
        float sz = 200.0F;
        if ("Medium".equals(size)) {
            sz = 160.0F;
        } else if ("Small".equals(size)) {
            sz = 120.0F;
        }

        dazzlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);

        int bg, fg;
        // Only the exact string "B on W" gives black text on white; anything else, null included,
        // gives white on black.
        if ("B on W".equals(style)) {
            bg = Color.WHITE;
            fg = Color.BLACK;
        } else {
            bg = Color.BLACK;
            fg = Color.WHITE;
        }

        dazzlView.setBackgroundColor(bg);
        dazzlView.setTextColor(fg);

        // getTextSize returns pixels, so the formatter gets the converted size, for example 200 sp
        // at a scale of 2 becomes 400.
        dazzlView.setText(TextFormatter.format(ssb, (int) dazzlView.getTextSize()));
        dazzlView.setTypeface(MainApplication.getProximaSemibold());
        dazzlView.setOnTouchListener(new View.OnTouchListener() {
            // One detector per listener, fed every touch on the view; gestureListener below
            // decides what each gesture does.
            private GestureDetector detector = new GestureDetector(gestureListener);

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        // The first-time reward is posted only while the user's reward list lacks its identifier
        // string.
        if (!User.getRewards().contains(Reward.FIRST_MANUAL_DAZZL.getReward())) {
            MainApplication.eventBus.post(Reward.FIRST_MANUAL_DAZZL);
        }

        MainApplication.eventBus.post(Reward.MANUAL_DAZZL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first layout the width is still 0, so the offset is set only once the view
        // has been measured; it becomes the negative of the width.
        if (dazzlView.getWidth() != 0) {
            dazzlView.offset = dazzlView.getWidth() * -1;
        }
        dazzlView.started = true;
        dazzlView.startAnimation();
    }

    /**
     * Translates double taps and fast horizontal flings into mode changes on dazzlView.
     */
    final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets the GestureDetector go on to report the double tap
                // and fling that follow.
                @Override
                public final boolean onDown(MotionEvent e) {
                    return true;
                }

                // Always goes back to NORMAL, whatever the current mode.
                @Override
                public final boolean onDoubleTap(MotionEvent e) {
                    dazzlView.stopAnimation();
                    dazzlView.mode = DazzlTextView.DazzlMode.NORMAL;
                    dazzlView.startAnimation();
                    return false;
                }

                @Override
                public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                             float velocityY) {
                    // A fling faster than 1000 pixels per second to the left moves to the next
                    // mode in declaration order; at the last mode the mode stays as it is.
                    if (velocityX < -1000.0F) {
                        dazzlView.stopAnimation();
                        DazzlTextView.DazzlMode mode = dazzlView.mode;
                        int idx = mode.ordinal();
                        if (idx + 1 != DazzlTextView.DazzlMode.values().length) {
                            dazzlView.mode = DazzlTextView.DazzlMode.values()[idx + 1];
                        } else {
                            dazzlView.mode = mode;
                        }
                        dazzlView.startAnimation();
                    } else if (velocityX > 1000.0F) {
                        dazzlView.stopAnimation();

                        DazzlTextView.DazzlMode mode = dazzlView.mode;
                        int idx = mode.ordinal();
                        if (idx - 1 >= 0) {
                            dazzlView.mode = DazzlTextView.DazzlMode.values()[idx - 1];
                        } else {
                            dazzlView.mode = mode;
                        }
                        dazzlView.startAnimation();
                    }

                    return false;
                }
            };
}
