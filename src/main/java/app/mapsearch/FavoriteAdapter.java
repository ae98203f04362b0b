package app.mapsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter showing one row per favourite: its comment.
 */
public class FavoriteAdapter extends BaseAdapter {
	private final Context context;
	private final List<Favorite> favorites;

	public FavoriteAdapter(Context context, List<Favorite> favorites) {
		this.context = context;
		this.favorites = favorites;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) convertView).setText(favorites.get(position).getComment());
		return convertView;
	}
}
