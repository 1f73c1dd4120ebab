/*
 * Screen for choosing a profile photo from a gallery picker and uploading it as the user's avatar.
 * onCreate binds the three buttons to one click listener and restores the chosen path; select
 * starts GalleryPickerActivity, and onActivityResult stores the returned photo and previews it.
 * onResume sets button visibility, labels and the preview from photoUri and profileMode. Next
 * shows a progress dialog and starts UploadAvatarTask, which calls back into showErrorDialog or
 * dismissProgressDialog. Both dialogs share the fragment tag "dialog".
 */
package app.core;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alvatro.cyfr.ConversationActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ProfileEditorActivity extends ServiceBoundActivity {

    /**
     * Chosen photo as a string, empty or null until a pick succeeds; it is read back as a file
     * path for the preview and for the upload.
     */
    private String photoUri;

    private Button nextButton, selectButton, skipButton;

    private ImageView photoView;

    /**
     * True when editing an existing profile (the "profile" extra): hides skip, labels next "Save"
     * and shows the current avatar. When false, skip and a successful upload both continue to
     * ConversationActivity as a registration.
     */
    boolean profileMode;

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // Keeps the chosen photo across recreation, such as rotation; onCreate reads it back under
        // the same key.
        instanceState.putString("uri", photoUri);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_photo);

        nextButton = (Button) findViewById(R.id.next);
        selectButton = (Button) findViewById(R.id.select);
        skipButton = (Button) findViewById(R.id.skip);

        profileMode = getIntent().getBooleanExtra("profile", false);

        nextButton.setOnClickListener(clickListener);
        selectButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);

        nextButton.setTypeface(MainApplication.getProximaRegular());
        selectButton.setTypeface(MainApplication.getProximaRegular());
        skipButton.setTypeface(MainApplication.getProximaRegular());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Restored before onResume, which decides button states and the preview from photoUri.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getString("uri");
        }

        photoView = (ImageView) findViewById(R.id.photo);
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call in the select case; a cancelled
        // pick leaves photoUri unchanged.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data.getData() != null) {
                    photoUri = data.getData().toString();
                    Picasso imageLoader = Picasso.with(this);
                    Uri uri = Uri.fromFile(new File(photoUri));
                    RequestCreator request = imageLoader.load(uri);
                    // 256x256 centre-cropped, the same request onResume builds, so the preview
                    // looks the same either way.
                    request.resize(256, 256);
                    request.centerCrop();
                    request.noFade();
                    request.into(photoView, null);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        // Next stays hidden until a photo is chosen, e.g. photoUri null gives GONE.
        nextButton.setVisibility((TextUtils.isEmpty(photoUri)) ? View.GONE : View.VISIBLE);
        skipButton.setVisibility((profileMode)? View.GONE : View.VISIBLE);
        if (profileMode) {
            nextButton.setText("Save");
        }
        selectButton.setText((TextUtils.isEmpty(photoUri)) ? R.string.choose_photo : R.string.choose_another_photo);

        // With no photo chosen, profile mode shows the current avatar; during registration the
        // view is left as it is.
        if (TextUtils.isEmpty(photoUri)) {
            if (profileMode) {
                // current avatar at 256px, default picture while loading or on failure
                RequestCreator request = Picasso.with(this).load(User.getAvatarUrl() + "?s=256");
                request.resize(256, 256);
                request.placeholder(R.drawable.profile_defaultavatar);
                request.error(R.drawable.profile_defaultavatar);
                request.noFade();
                request.into(photoView, null);
            }
        } else {
            // A photo has been chosen, so the preview shows that file rather than the current
            // avatar.
            Picasso imageLoader = Picasso.with(this);
            Uri uri = Uri.fromFile(new File(photoUri));
            RequestCreator request = imageLoader.load(uri);
            request.resize(256, 256);
            request.centerCrop();
            request.noFade();
            request.into(photoView, null);
        }
    }

    /**
     * One listener serves all three buttons, dispatching on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.select:
                    getMixPanel().track("Select avatar", null);
                    Intent intent = new Intent(ProfileEditorActivity.this, GalleryPickerActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case R.id.next:
                    if (!TextUtils.isEmpty(photoUri)) {
                        // Any dialog already under the "dialog" tag is dismissed before the
                        // progress dialog is shown under that tag, so at most one of them is
                        // tracked.
                        final ProgressDialogFragment frag = new ProgressDialogFragment(ProfileEditorActivity.this);
                        dismissProgressDialog();
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm != null) {
                            frag.show(fm.beginTransaction(), "dialog");
                        }
                        // The upload runs off the main thread; its onPostExecute either swaps the
                        // progress dialog for an error or finishes this activity.
                        new UploadAvatarTask(ProfileEditorActivity.this).execute(photoUri);
                    } else
                        showErrorDialog(R.string.invalid_photo);
                    break;
                case R.id.skip:
                    getMixPanel().track("Skip photo", null);
                    Intent newIntent = new Intent(ProfileEditorActivity.this, ConversationActivity.class);
                    // Registration flag is the inverse of profile mode; finish() then removes this
                    // screen from the back stack.
                    newIntent.putExtra("registering", !profileMode);
                    startActivity(newIntent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Dismisses the progress dialog first, then shows the error under the same "dialog" tag.
     */
    final void showErrorDialog(int messageId) {
        final String message = getString(messageId);
        final DialogFragment frag = new ErrorDialogFragment(this, message);
        dismissProgressDialog();
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            frag.show(fm.beginTransaction(), "dialog");
        }
    }

    /**
     * Looks the dialog up by the shared tag, so it closes whichever dialog, progress or error, is
     * showing; a missing or non-dialog fragment is ignored.
     */
    final void dismissProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            Fragment frag = fm.findFragmentByTag("dialog");
            if (frag != null && frag instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) frag;
                dialog.dismiss();
            }
        }
    }

}
