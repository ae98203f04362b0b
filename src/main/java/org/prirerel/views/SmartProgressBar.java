/*
 * A ProgressBar whose running state is just its visibility: start and show set VISIBLE, stop and
 * hide set GONE, and isRunning checks for VISIBLE.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A progress bar that is running exactly while it is shown.
 */
public class SmartProgressBar extends ProgressBar {

	public SmartProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isRunning() {
		return isShowing();
	}

	public void start() {
		show();
	}

	public void stop() {
		hide();
	}

	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden bar also gives up its layout space.
	 */
	public void hide() {
		setVisibility(GONE);
	}
}
