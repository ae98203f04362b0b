/*
 * A frame whose children other than the tab strip are pages, numbered in child order.
 * setCurrentTab shows only the page with the given number, hides the rest and then tells the
 * listener. setLabels creates the strip on its first call and fills it with equal-width labels,
 * each of which switches to its own page when tapped.
 */
package org.prirerel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A frame whose children are pages, one shown at a time, with an optional strip of tab labels on top.
 */
public class DxTabHost extends FrameLayout {

	public interface TabChangeListener {
		void onTabChanged(int oldPosition, int newPosition);
	}

	private TabChangeListener listener;
	private LinearLayout tabStrip;
	/**
	 * Starts at 0, but no page is hidden until setCurrentTab is first called, so until then every
	 * page shows at once.
	 */
	private int currentTab;

	public DxTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLabels(String[] labels) {
		if (tabStrip == null) {
			tabStrip = new LinearLayout(getContext());
			// The strip becomes a child of the frame, which is why setCurrentTab skips it when it
			// counts pages.
			addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		// A second call replaces the labels instead of adding to them.
		tabStrip.removeAllViews();
		for (int i = 0; i < labels.length; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(labels[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 24, 0, 24);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(position);
				}
			});
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnTabChangedListener(TabChangeListener listener) {
		this.listener = listener;
	}

	public void setShowTabs(boolean show) {
		if (tabStrip != null)
			tabStrip.setVisibility(show ? VISIBLE : GONE);
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(int position) {
		int oldPosition = currentTab;
		currentTab = position;
		// Counts pages only; with children [page A, strip, page B], position 1 shows page B.
		int page = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != tabStrip)
				child.setVisibility(page++ == position ? VISIBLE : GONE);
		}
		// The listener is called even when the position has not changed, and a position past the
		// last page hides every page.
		if (listener != null)
			listener.onTabChanged(oldPosition, position);
	}
}
