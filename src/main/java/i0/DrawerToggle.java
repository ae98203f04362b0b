package i0;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer listener with empty callbacks; subclasses override onDrawerOpened/Closed.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {

	/** The arguments are accepted for the callers' signature; the drawer is opened from the map's own button. */
	public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerIcon, int openRes, int closeRes) {
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
