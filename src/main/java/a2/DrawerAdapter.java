/*
 * Gives a list view one row per drawer entry from the list passed in, with each row built in code
 * as a horizontal layout holding the entry's icon image followed by its title text.
 */
package a2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Navigation drawer list: one row per DrawerItem, its icon left of its title.
 */
public class DrawerAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The list is stored as given, not copied, so entries the caller adds or removes later show up
	 * in getCount and getItem.
	 */
	private final ArrayList<DrawerItem> items;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DrawerItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so an id names the same entry only while the list order
		// stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// These padding values are raw pixels, so the gap looks smaller on denser screens.
		row.setPadding(24, 24, 24, 24);
		ImageView icon = new ImageView(context);
		icon.setImageResource(items.get(position).getIcon());
		row.addView(icon);
		TextView title = new TextView(context);
		title.setText(items.get(position).getTitle());
		title.setPadding(24, 0, 0, 0);
		row.addView(title);
		return row;
	}
}
