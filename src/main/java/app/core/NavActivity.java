package app.core;

import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.models.User;

/**
 * Base for screens with a navigation drawer. The layout must contain R.id.drawer_layout and
 * R.id.left_drawer, and subclasses supply the title.
 */
public abstract class NavActivity extends BaseActivity {
	private NavDrawerToggle drawerToggle;
	public ActivityNavigator drawerLayout;
	public ListView drawerList;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The drawer is set up here, after the subclass's onCreate has set the content view, so
		// findViewById can find it.
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setTitle(AppResources.createTitle(getNavTitle()));
		drawerLayout = (ActivityNavigator) findViewById(R.id.drawer_layout);
		if(drawerLayout == null){
			throw new RuntimeException("NavActivity requires the drawer layout to exist at R.id.drawer_layout");
		}
		drawerToggle = new NavDrawerToggle(this, this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(
			new ActivityLauncher.ActivityLaunchListener(drawerLayout)
		);
		drawerList.setAdapter(
			new NavigationAdapter(this, R.layout.navigation_item, getResources().getTextArray(R.array.menu_options))
		);
		
		// Called after the listener is set, so the indicator matches the drawer's current open or
		// closed state.
		drawerToggle.syncState();
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		DrawerToggle toggle = drawerToggle;
		// The up indicator and drawer image are reloaded, because the new configuration may
		// resolve different resources.
		toggle.homeAsUpIndicator = toggle.activityDelegate != null
				? toggle.activityDelegate.getThemeUpIndicator()
				: DrawerToggle.IMPL.getThemeUpIndicator(toggle.hostActivity);
		toggle.drawerImage = toggle.hostActivity.getResources().getDrawable(R.drawable.ic_navigation_drawer);
		toggle.syncState();
	}
	
	public abstract String getNavTitle();

	/**
	 * Any failed-authentication event opens LoginActivity. If it can't be started, the event is
	 * dropped.
	 */
	@Subscribe
	public void notLoggedIn(User.UnsuccessfulAuth unsuccessfulAuth){
		try {
			startActivity(IntentBuilder.createIntent(new ComponentName("com.alvatro.cyfr", "LoginActivity")));
		}
		catch (Exception e){
			return;
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DrawerToggle toggle = drawerToggle;
		boolean handled;
		// 8388611 is the start gravity of the drawer
		if (item != null && item.getItemId() == android.R.id.home && toggle.drawerIndicatorEnabled) {
			View drawer = toggle.drawerLayout.findDrawerWithGravity(8388611);
			// Home closes a visible drawer and otherwise opens it, but only while the drawer
			// indicator is enabled. Any other item goes to the superclass.
			if (drawer != null ? ActivityNavigator.isDrawerVisible(drawer) : false) {
				ActivityNavigator layout = toggle.drawerLayout;
				View drawerView = layout.findDrawerWithGravity(8388611);
				if (drawerView == null) {
					throw new IllegalArgumentException("No drawer view found with gravity " + ActivityNavigator.gravityName());
				}
				layout.closeDrawer(drawerView);
			} else {
				ActivityNavigator layout = toggle.drawerLayout;
				View drawerView = layout.findDrawerWithGravity(8388611);
				if (drawerView == null) {
					throw new IllegalArgumentException("No drawer view found with gravity " + ActivityNavigator.gravityName());
				}
				layout.openDrawer(drawerView);
			}
			handled = true;
		} else {
			handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
