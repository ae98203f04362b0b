/*
 * Turns Android views into mapsforge bitmaps for map markers and builds mapsforge paints through
 * the Android graphic factory. A view is measured with no size limit, laid out at that size, drawn
 * onto an ARGB bitmap and wrapped for mapsforge.
 */
package app.mapsearch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Turns views into mapsforge bitmaps for markers and makes mapsforge paints.
 */
public class BitmapUtils {

	public static void setViewBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/** Draws the view at its natural size into a mapsforge bitmap; null when that size is 0. */
	public static Bitmap createBitmapFromView(Context context, View view) {
		// UNSPECIFIED with size 0 lets the view choose its own size from its content.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		// Bitmap.createBitmap rejects a zero width or height, so an empty view returns null here
		// instead.
		if (width == 0 || height == 0) return null;
		// Layout has to come before draw so the view and its children have their positions.
		view.layout(0, 0, width, height);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
	}

	public static Paint createStrokePaint(int color, int width, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(style);
		return paint;
	}
}
