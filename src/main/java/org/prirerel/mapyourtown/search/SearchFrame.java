package org.prirerel.mapyourtown.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.prirerel.mapyourtown.R;

import y1.MapListener;

/**
 * Shows the picked city, street and building above the address search, with a clear and a to-map button.
 */
public class SearchFrame extends LinearLayout {

	private final TextView[] fields = new TextView[3];
	private final Button clearButton;
	private final Button toMapButton;

	public SearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new TextView(context);
			fields[i].setVisibility(GONE);
			addView(fields[i]);
		}
		LinearLayout buttons = new LinearLayout(context);
		clearButton = new Button(context);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapListener) getContext()).onStreetSearchCleared();
			}
		});
		toMapButton = new Button(context);
		toMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapListener) getContext()).onStreetSearchReset();
			}
		});
		buttons.addView(clearButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(toMapButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons);
	}

	/** Field 0 is the city, 1 the street, 2 the building. */
	public void setFieldText(int index, String text, boolean visible) {
		fields[index].setText(text);
		fields[index].setVisibility(visible ? VISIBLE : GONE);
	}

	/** Label of the to-map button for the given level (0 map, 1 one place, 2 all). */
	public String toMapLabel(int level) {
		return getResources().getStringArray(R.array.search_frame_to_map)[level];
	}

	public void setToMap(String label) {
		toMapButton.setText(label);
	}

	/** Label of the clear button for the given level (0 nothing, 1 last field, 2 all). */
	public String clearLabel(int level) {
		return getResources().getStringArray(R.array.search_frame_clear)[level];
	}

	public void setClear(String label) {
		clearButton.setText(label);
	}

	public void clearAll() {
		for (int i = 0; i < fields.length; i++)
			setFieldText(i, "", false);
	}

	/** Empties the deepest field still shown. */
	public void clearLast() {
		for (int i = fields.length - 1; i >= 0; i--) {
			if (fields[i].getVisibility() == VISIBLE) {
				setFieldText(i, "", false);
				return;
			}
		}
	}
}
