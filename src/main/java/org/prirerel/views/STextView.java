/*
 * A TextView subclass that adds nothing of its own; both constructors pass their arguments
 * straight to TextView.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's plain text view.
 */
public class STextView extends TextView {

	public STextView(Context context) {
		super(context);
	}

	public STextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
