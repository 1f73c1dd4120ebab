/*
 * Builds a full-screen dialog fragment with no title. Its content is a layout resource id kept in
 * the fragment arguments, so the id survives when the fragment is re-created. onCreateView
 * inflates that id and makes the whole view clickable. A tap calls the optional listener and then
 * dismisses the dialog.
 */
package app.core;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a tutorial layout over the whole screen. A tap accepts it and closes it.
 */
public class TutorialDialog extends DialogFragment {
    public interface Listener {
        void onAccept();
    }

    /**
     * The listener is not stored in the arguments, so a fragment re-created by the system starts
     * with it null and a tap then only dismisses.
     */
    public Listener listener;

    public static TutorialDialog newInstance(int layoutRes) {
        TutorialDialog dialog = new TutorialDialog();
        Bundle args = new Bundle();
        args.putInt("layout", layoutRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This requires arguments set by newInstance, and the "layout" key must match the one
        // written there.
        View view = inflater.inflate(getArguments().getInt("layout"), container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept();
                }
                dismiss();
            }
        });
        return view;
    }
}
