package app.core;

import android.os.Bundle;

/**
 * Restores a ChatInputView's saved state once it has been laid out.
 */
public final class RestoreStateRunnable implements Runnable {
    private final ChatInputView view;
    private final Bundle state;

    public RestoreStateRunnable(ChatInputView view, Bundle state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void run() {
        view.restoreState(state);
    }
}
