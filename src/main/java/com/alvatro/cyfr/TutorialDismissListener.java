package com.alvatro.cyfr;

import android.view.WindowManager;

import com.alvatro.cyfr.models.User;

import core.TutorialDialog;

/**
 * A listener for dismissing a tutorial.
 */
public final class TutorialDismissListener implements TutorialDialog.DismissListener {
    private ContactActivity activity;

    /**
     * Leaves activity null, so onTutorialDismissed needs the other constructor.
     */
    public TutorialDismissListener() {
    }

    TutorialDismissListener(final ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTutorialDismissed() {
        // Cleared so the tutorial is not shown again, and the fullscreen set in
        // ContactActivity.onResume is undone.
        User.setNeedsTutorial("tutorial_share", false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }
}
