/*
 * Posted after a keyboard transaction; it makes the activity's auxiliary container visible once
 * the current click handling returns.
 */
package app.core;

import android.view.View;

import com.alvatro.cyfr.R;

final class ShowKeyboardRunnable implements Runnable {
    private ChatInputFragment fragment;

    ShowKeyboardRunnable(ChatInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.getActivity().findViewById(R.id.aux).setVisibility(View.VISIBLE);
    }
}
