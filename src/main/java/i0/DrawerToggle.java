package i0;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer listener announcing the drawer's open and close states; subclasses override onDrawerOpened/Closed.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private final int openRes;
	private final int closeRes;

	/** drawerIcon is accepted for the callers' signature; the drawer is opened from the map's own button. */
	public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerIcon, int openRes, int closeRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.openRes = openRes;
		this.closeRes = closeRes;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		drawerLayout.announceForAccessibility(activity.getString(openRes));
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		drawerLayout.announceForAccessibility(activity.getString(closeRes));
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
