package com.alvatro.cyfr;

import android.view.WindowManager;

import com.alvatro.cyfr.models.User;

import app.core.TutorialDialog;

/**
 * A listener for dismissing a tutorial.
 */
public final class TutorialDismissListener implements TutorialDialog.Listener {
    private ContactActivity activity;

    /**
     * Leaves activity null, so onAccept needs the other constructor.
     */
    public TutorialDismissListener() {
    }

    TutorialDismissListener(final ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        // Cleared so the tutorial is not shown again, and the fullscreen set in
        // ContactActivity.onResume is undone.
        User.setNeedsTutorial(User.TUTORIAL_SHARE, false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }
}
