/*
 * Shows found places in the platform's one-line list row, setting each row's text to the record's
 * name; MainActivity's POI dialog lists its results through it.
 */
package app.mapsearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter showing one row per found place: its name.
 */
public class SearchResultAdapter extends ArrayAdapter<AddressRecord> {

	public SearchResultAdapter(Context context, List<AddressRecord> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).name);
		return row;
	}
}
