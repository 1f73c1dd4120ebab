/*
 * Drawer toggle for NavActivity that switches the action-bar title: the app's launcher name while
 * the drawer is open, the screen's own title once it closes.
 */
package app.core;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import com.alvatro.cyfr.R;

final class NavDrawerToggle extends ActionBarDrawerToggle {
    private NavActivity activity;


    NavDrawerToggle(NavActivity activity, NavActivity activity1, DrawerLayout drawerLayout, int logoId, int stringViewOpenId, int stringViewCloseId) {
        // The drawable and the open/close strings given to super are always the fixed drawer
        // resources.
        super(activity1, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        activity.getSupportActionBar().setTitle(MainApplication.createTitle(activity.getNavTitle()));
        // Invalidating makes the options menu get rebuilt for the new drawer state.
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        String page = activity.getString(R.string.app_name_launcher);
        activity.getSupportActionBar().setTitle(MainApplication.createTitle(page));
        activity.supportInvalidateOptionsMenu();
    }
}
