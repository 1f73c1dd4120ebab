/*
 * Shows one of two stacked children and swaps them on a sideways swipe. isSwipe follows each
 * gesture from its down event and flips at most once. onInterceptTouchEvent takes the gesture from
 * the children once a swipe starts, and onTouchEvent keeps events coming when no child took the
 * down. setOpen sets both visibilities and tells the listener only on a real change.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Two stacked layers: the content (child 0, the front) and the action view (child 1, the back).
 * A horizontal swipe turns it over. Only the layer facing up is shown.
 */
public class ChatInputView extends FrameLayout {
    public interface OnOpenListener {
        void onOpen(boolean open);
    }

    private boolean open;
    private boolean swipeable = true;
    private boolean swiped;
    private float downX;
    private float downY;
    private final int touchSlop;
    private OnOpenListener listener;

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Expects at least two children; only the content shows until the first flip.
        getActionView().setVisibility(View.INVISIBLE);
    }

    public View getContentView() {
        return getChildAt(0);
    }

    public View getActionView() {
        return getChildAt(1);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.listener = listener;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setOpen(boolean open) {
        boolean changed = this.open != open;
        this.open = open;
        // Visibilities are set again even when the flag is unchanged, so restoreState always
        // brings the children in line with the flag.
        getContentView().setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        getActionView().setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        if (changed && listener != null) {
            listener.onOpen(open);
        }
    }

    public void saveState(Bundle state) {
        state.putBoolean("chat_input_open", open);
    }

    public void restoreState(Bundle state) {
        // A bundle without the key keeps the current state.
        setOpen(state.getBoolean("chat_input_open", open));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeable && isSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && (isSwipe(event) || event.getAction() == MotionEvent.ACTION_DOWN || swiped);
    }

    // Turns the view over once per gesture, when the finger has moved further sideways than up.
    private boolean isSwipe(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                // Example: down at (100, 50), move to (130, 60) with a slop of 16: dx 30 beats
                // both the slop and the vertical 10, so the view flips.
                if (!swiped && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    swiped = true;
                    // Keeps the parent from taking over the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setOpen(!open);
                }
                return swiped;
            default:
                return swiped;
        }
    }
}
