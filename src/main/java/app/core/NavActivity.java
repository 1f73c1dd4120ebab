/*
 * Base for screens with a navigation drawer and an action-bar toggle. Subclasses supply the title
 * through getNavTitle. After the subclass has set its content, onPostCreate looks up the drawer
 * and its list and fills the list from the menu_options array. Between onStart and onStop a
 * listener is registered on the app's Otto bus, and it forwards failed-auth events to notLoggedIn,
 * which opens the login screen.
 */
package app.core;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.IntentCompat;
import com.squareup.otto.Subscribe;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

public abstract class NavActivity extends ServiceBoundActivity {
	private NavDrawerToggle drawerToggle;
	public DrawerLayout drawerLayout;
	public ListView drawerList;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enabling the home button lets the toolbar icon reach onOptionsItemSelected, where the
		// drawer toggle handles it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The title is set in onPostCreate rather than onCreate, after the subclass has finished
		// its own onCreate.
		getSupportActionBar().setTitle(MainApplication.createTitle(getNavTitle()));
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Any subclass layout must contain drawer_layout; without it the activity fails here.
		if(drawerLayout == null){
			throw new RuntimeException("NavActivity requires the drawer layout to exist at R.id.drawer_layout");
		}
		drawerToggle = new NavDrawerToggle(this, this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(
			new ActivityLauncher.ActivityLaunchListener(drawerLayout)
		);
		// Each entry of menu_options becomes a drawer row, and taps go to ActivityLauncher's
		// listener, which is given the drawer layout.
		drawerList.setAdapter(
			new NavigationAdapter(this, R.layout.navigation_item, getResources().getTextArray(R.array.menu_options))
		);
		
		// syncState runs after the drawer listener is attached so the indicator matches the
		// drawer's open or closed state.
		drawerToggle.syncState();
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	public abstract String getNavTitle();

	// Otto finds handlers only on the registered object's own class, so the drawer screens get
	// notLoggedIn through this object.
	private final Object authListener = new Object() {
		@Subscribe
		public void notLoggedIn(User.UnsuccessfulAuth unsuccessfulAuth) {
			NavActivity.this.notLoggedIn(unsuccessfulAuth);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Events reach notLoggedIn only between onStart and onStop, so a stopped screen does not
		// open the login activity.
		MainApplication.eventBus.register(authListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		MainApplication.eventBus.unregister(authListener);
	}

	@Subscribe
	public void notLoggedIn(User.UnsuccessfulAuth unsuccessfulAuth){
		try {
			// The login screen is started by explicit package and class name as a main-activity
			// Intent; any exception while starting it is swallowed.
			startActivity(IntentCompat.makeMainActivity(new ComponentName("com.alvatro.cyfr", "com.alvatro.cyfr.LoginActivity")));
		}
		catch (Exception e){
			return;
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance at the item so a home tap opens or closes the drawer
		// before subclasses see it.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
