/*
 * Marks the picked building on the map with its balloon bitmap. A tap inside the bitmap removes
 * the marker from the first map view's layers, and a long press inside it is reported as handled.
 */
package org.prirerel.mapyourtown;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

class BalloonMarker extends Marker {
    
    final ConfirmLocationClickListener listener;
    
    BalloonMarker(ConfirmLocationClickListener listener, LatLong latLong, Bitmap bitmap, 
            int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.listener = listener;
    }

    @Override
    public boolean onLongPress(LatLong geoPoint, Point viewPosition, Point tapPoint) {
        // contains tests whether the tap point lies within the bitmap drawn at viewPosition.
        if (contains(viewPosition, tapPoint)) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
        if (contains(viewPosition, tapPoint)) {
            listener.handler.activity.mapViews.get(0).getLayerManager().getLayers().remove(this);
        }
        // Returns false even after removing itself, so the tap is still reported as unhandled.
        return false;
    }
}
