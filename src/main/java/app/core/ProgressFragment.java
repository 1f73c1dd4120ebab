/*
 * Registers with the application event bus while started and turns each
 * ChatImageUploader.UploadProgress event into a label and bar update on the UI thread.
 * onCreateView fills the two view fields that the posted runnable later reads.
 */
package app.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvatro.cyfr.R;
import com.squareup.otto.Subscribe;

/**
 * Shows which upload of how many is running and how far it is. It removes itself when the
 * uploads are done (UploadProgress.EMPTY).
 */
public class ProgressFragment extends Fragment {
    private TextView label;
    private ProgressBar bar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_fragment, container, false);
        label = (TextView) view.findViewById(R.id.progress_label);
        bar = (ProgressBar) view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events arrive only while the fragment
        // is started.
        MainApplication.eventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainApplication.eventBus.unregister(this);
    }

    @Subscribe
    public void onProgress(final ChatImageUploader.UploadProgress progress) {
        // A fragment detached from its activity has no UI thread to post to, so the event is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        // The handler may run off the main thread, and views may only be changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress == ChatImageUploader.UploadProgress.EMPTY) {
                    if (getFragmentManager() != null) {
                        // commitAllowingStateLoss lets the removal go through even after the
                        // activity has saved its state, where a plain commit would throw.
                        getFragmentManager().beginTransaction().remove(ProgressFragment.this).commitAllowingStateLoss();
                    }
                } else if (label != null) {
                    label.setText(getString(R.string.uploading_progress, progress.index, progress.total));
                    // The fraction is scaled by 100 and truncated, so 0.426 sets the bar to 42.
                    bar.setProgress((int) (progress.progress * 100));
                }
            }
        });
    }
}
