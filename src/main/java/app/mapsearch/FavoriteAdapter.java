/*
 * Shows favourites in the platform's one-line list row, replacing the default text with each
 * favourite's comment.
 */
package app.mapsearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter showing one row per favourite: its comment.
 */
public class FavoriteAdapter extends ArrayAdapter<Favorite> {

	public FavoriteAdapter(Context context, List<Favorite> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// A null comment leaves the row blank.
		row.setText(getItem(position).getComment());
		return row;
	}
}
