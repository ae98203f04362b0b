/*
 * Shows dialog rows in the platform's dialog item layout, each label with the drawable resource of
 * the same position drawn to its left.
 */
package e2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog list adapter showing each label with its icon on the left.
 */
public class ListDialogAdapter extends ArrayAdapter<String> {

	/**
	 * Needs an entry for each label position; an entry of 0 draws no icon.
	 */
	private final Integer[] icons;

	public ListDialogAdapter(Context context, String[] labels, Integer[] icons) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, labels);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		view.setCompoundDrawablePadding(24);
		return view;
	}
}
