/*
 * Shows one user's profile, either the signed-in user's or another user's named by an intent
 * extra, and lets the signed-in user edit their own name and phone. The own profile is bound
 * straight from User.getProfile(), while another user's is loaded through loader 0, whose
 * callbacks pass the Contact to bindProfile. A ContactResolver listener, added in onCreate and
 * removed in onDestroy, rebinds or restarts that loader whenever contacts change. The edit flag
 * survives recreation through the saved state and drives both the field styling and the menu icon.
 * While started, the activity is registered on the event bus, whose Contact events update the
 * stored profile values.
 */
package app.core;

import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import com.squareup.otto.Subscribe;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatro.cyfr.ChatActivity;
import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class UserProfileActivity extends NavActivity {

    private static String TAG = UserProfileActivity.class.getSimpleName();
    /**
     * Derived from the class's simple name, so the key reads "UserProfileActivity.user".
     */
    public static final String EXTRA_USER = TAG + ".user";
    private String username;
    /**
     * Both branches of onCreate overwrite this, so the initial true only matters before onCreate
     * runs.
     */
    private boolean isOwnProfile = true;
    private EditText nameView, phoneView;
    private ImageView photoView;
    private TextView pointsView, emailView, emailTitleView, phoneTitleView;
    /**
     * Saved under the "editing" key, so a rotated or recreated screen stays in the same mode.
     */
    private boolean isEditing;
    /**
     * Built when the activity is constructed; the callbacks read this activity's username when the
     * loader is created.
     */
    private ProfileLoaderCallbacks profileCallbacks = new ProfileLoaderCallbacks();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_profile);

        // The extra holds a username; comparing it with the signed-in user's name decides which
        // actions the menu offers, and a missing extra means the own profile.
        if (getIntent().hasExtra(EXTRA_USER)) {
            username = getIntent().getStringExtra(EXTRA_USER);
            isOwnProfile = username.equals(User.getUsername());
        }
        else {
            isOwnProfile = true;
            username = User.getUsername();
        }
        // The listener is added before this single username is fetched, so a change reported by
        // the fetch can reach reloadListener.
        ContactResolver.addListener(reloadListener);
        ContactResolver.fetchContacts(new String[]{username});

        nameView = (EditText) findViewById(R.id.name);
        pointsView = (TextView) findViewById(R.id.points);
        emailView = (TextView) findViewById(R.id.email);
        phoneView = (EditText) findViewById(R.id.phone);
        photoView = (ImageView) findViewById(R.id.photo);
        emailTitleView = (TextView) findViewById(R.id.email_title);
        phoneTitleView = (TextView) findViewById(R.id.phone_title);
        nameView.setTypeface(MainApplication.getProximaBold());
        emailView.setTypeface(MainApplication.getProximaRegular());
        phoneView.setTypeface(MainApplication.getProximaRegular());
        pointsView.setTypeface(MainApplication.getOpenSansBold());
        emailTitleView.setTypeface(MainApplication.getProximaSemibold());
        phoneTitleView.setTypeface(MainApplication.getProximaSemibold());


        // The username is shown as the email and is also the address used by the mailto intent
        // below.
        emailView.setText(username);

        // The restored flag is applied by the updateEditMode call at the end of onCreate.
        if (savedInstanceState != null) {
            isEditing = savedInstanceState.getBoolean("editing", false);
        }

        // Only the own photo is tappable; it opens ProfileEditorActivity with the "profile" extra
        // set to true.
        if (isOwnProfile) {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(UserProfileActivity.this, ProfileEditorActivity.class);
                    i.putExtra("profile", true);
                    startActivity(i);
                }
            });
        }
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + username));
                startActivity(mail);
            }
        });

        // The own profile binds at once; another user's arrives later through onLoadFinished.
        if (isOwnProfile)
            bindProfile(User.getProfile());
        else
            getSupportLoaderManager().initLoader(0, null, profileCallbacks);
        // Runs last, after the views are found and isEditing is restored, and also refreshes the
        // menu.
        updateEditMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("editing", isEditing);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so updateProfile receives bus events only
        // while the activity is started.
        MainApplication.eventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainApplication.eventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate; the listener is an inner object that holds this
        // activity.
        ContactResolver.removeListener(reloadListener);
    }

    @Override
    public final String getNavTitle(){
        return "Profile";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both actions are hidden while the drawer is open. Chat is
        // offered only for other users, and editing only for the user's own profile.
        menu.findItem(R.id.chat).setVisible((drawerLayout == null ? true : !drawerLayout.isDrawerOpen(drawerList)) && !isOwnProfile);
        menu.findItem(R.id.edit).setVisible((drawerLayout == null ? true : !drawerLayout.isDrawerOpen(drawerList)) && isOwnProfile);
        // onPrepareOptionsMenu reruns after updateEditMode invalidates the menu, so the icon
        // tracks the current mode.
        menu.findItem(R.id.edit).setIcon(isEditing ? R.drawable.ic_action_done : R.drawable.ic_action_content_edit);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // Leaving edit mode saves; any failure sets isEditing back to true. "Ann" splits
                // into one part and is rejected, "Ann Lee Smith" gives first "Ann" and last "Lee
                // Smith", and "Ann " gives ["Ann", ""] and passes.
                isEditing = !isEditing;
                if (!isEditing) {
                    if( nameView.getText().toString().split(" ", 2).length < 2){
                        Toast.makeText(this,"A full name is required", Toast.LENGTH_LONG).show();
                        isEditing = true;
                        updateEditMode();
                    }
                    else {
                        try {
                            Contact.UserBuilder builder = new Contact.UserBuilder();
                            String[] names = nameView.getText().toString().split(" ", 2);
                            builder.first(names[0]);
                            if (names.length > 1 )
                                builder.last(names[1]);
                            builder.phone(phoneView.getText().toString());
                            // Anything thrown while building, updating or sending lands in the
                            // catch and keeps the user in edit mode.
                            send(User.update(builder.build()));

                        }
                        catch (Exception e) {
                            Toast.makeText(this,"Unable to set at this time", Toast.LENGTH_LONG).show();
                            isEditing = true;
                            updateEditMode();
                        }
                    }
                }
                // Applies whichever mode was finally chosen, including the cases where a failure
                // restored editing.
                updateEditMode();
                return true;
            case R.id.chat:
                Intent i = new Intent(this, ChatActivity.class);
                // The chat screen gets the displayed name and the username as its uid.
                i.putExtra("display_name", nameView.getText().toString());
                i.putExtra("uid", username);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Otto calls this for each Contact posted while the activity is registered; it only stores the
     * values and does not rebind the views.
     */
    @Subscribe
    public void updateProfile(Contact profile) {
        User.setProfileValues(profile);
    }

    /**
     * The name field is disabled outside edit mode. The phone field stays enabled but switches to
     * TYPE_NULL input with a dial click handler, so a tap dials instead of opening a keyboard. In
     * edit mode the handler is removed and phone input is allowed.
     */
    private void updateEditMode() {
        nameView.setEnabled(isEditing);

        if (isEditing) {
            nameView.setBackgroundResource(R.drawable.chatfield_holo_light);
        }
        else {
            nameView.setBackgroundDrawable(null);
        }
        if (isEditing) {
            phoneView.setBackgroundResource(R.drawable.chatfield_holo_light);
            phoneView.setOnClickListener(null);
            phoneView.setRawInputType(InputType.TYPE_CLASS_PHONE);
        }
        else {
            phoneView.setBackgroundDrawable(null);
            phoneView.setRawInputType(InputType.TYPE_NULL);

            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + phoneView.getText().toString()));
                    startActivity(i);
                }
            });
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * A null profile is ignored. The name is set only when both the first and last parts are
     * non-null. Points get grouping separators, so 1234567 shows as "1,234,567". Only the first
     * phone is shown, and the photo is requested at 256×256 with the default avatar as both
     * placeholder and error image.
     */
    private void bindProfile(Contact profile) {
        if (profile == null)
            return;
        if( (profile.values.mFirst != null) && (profile.values.mLast != null))
            nameView.setText(profile.values.mFirst + " "+ profile.values.mLast);
        NumberFormat formatter = new DecimalFormat("###,###,###");
        pointsView.setText(formatter.format(profile.getPoints()));
        String[] phones = profile.values.mPhone;
        if (phones != null && phones.length > 0) {
            phoneView.setText(phones[0]);
        }
        RequestCreator request = Picasso.with(this).load(Contact.photoUrlFromUid(this, username, 256));
        request.resize(256, 256);
        request.placeholder(R.drawable.profile_defaultavatar);
        request.error(R.drawable.profile_defaultavatar);
        request.noFade();
        request.into(photoView, null);
    }

    /**
     * The own profile is re-read synchronously; another user's profile is reloaded by restarting
     * loader 0.
     */
    private ContactResolver.ContactListener reloadListener = new ContactResolver.ContactListener() {
        @Override
        public void onContactsChanged() {
            if (isOwnProfile) {
                bindProfile(User.getProfile());
            }
            else {
                getSupportLoaderManager().restartLoader(0, null, profileCallbacks);
            }
        }
    };

    /**
     * Uses raw types, so the loaded object is cast to Contact; a null result is dropped by
     * bindProfile's null check.
     */
    final class ProfileLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        private UserProfileActivity profile;

        private ProfileLoaderCallbacks() {
            profile = UserProfileActivity.this;
        }

        @Override
        public void onLoadFinished(Loader l, Object data) {
            bindProfile((Contact) data);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle bundle) {
            return new ContactProfileLoader(profile, profile.username);
        }

        @Override
        public void onLoaderReset(Loader l) {}
    }
}
