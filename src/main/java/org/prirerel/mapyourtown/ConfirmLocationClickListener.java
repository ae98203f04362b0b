/*
 * Applies the chosen address on confirm. It closes the panel, swaps the region layer if the region
 * changed, and then centres the map on the most specific selection: building over street, and
 * street over city, at zoom 18, 17 and 12. Only a building gets a tappable balloon marker with its
 * street and building name. With nothing selected, the map position is left unchanged.
 */
package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;

import app.mapsearch.BitmapUtils;

class ConfirmLocationClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Dialog dialog;
    
    ConfirmLocationClickListener(SearchTypeClickListener handler, Dialog dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        /* Dismiss the info panel */
        dialog.dismiss();
        // Requires previousRegion to be non-null. Names are compared rather than objects, so a
        // region with an equal name keeps the current layer.
        if (!handler.activity.currentRegion.name.equals(
                handler.activity.previousRegion.name)) {
            /* The new location is in a different region
             * so we need to create a new region overlay layer
             */
            int regionIndex = handler.activity.mapViews.get(0).getLayerManager().getLayers().indexOf(
                    handler.activity.regionLayer);
            handler.activity.mapViews.get(0).getLayerManager().getLayers().remove(
                    handler.activity.regionLayer);
            handler.activity.clearCachedState();
            handler.activity.regionLayer = handler.activity.createRegionLayer(
                    handler.activity.mapFile, handler.activity.tileCaches.get(0), 
                    handler.activity.displayModel, handler.activity.getRenderTheme(), false,
                    true);
            handler.activity.mapViews.get(0).getLayerManager().getLayers().add(
                    regionIndex, handler.activity.regionLayer);
            // Recording the region here means the next confirm in the same region skips this
            // rebuild.
            handler.activity.previousRegion = handler.activity.currentRegion;
            handler.activity.refreshMapView();
        }
        if (handler.activity.selectedBuilding != null) {
            MapPosition mapPosition = new MapPosition(new LatLong(
                    handler.activity.selectedBuilding.latitude, 
                    handler.activity.selectedBuilding.longitude), 
                    (byte) 18);
            handler.activity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

            int textColor = Color.BLACK;
            int backgroundDrawable = 0;
            TextView textView = new TextView(handler.activity);
            try {
                backgroundDrawable = ResourceLookup.getDrawableId(
                        "balloon_overlay_unfocused");
                BitmapUtils.setViewBackground(textView, handler.activity.getResources().getDrawable(
                        backgroundDrawable));
            } catch (ResourceNotFoundException e) {
                e.printStackTrace();
            }
            textView.setGravity(Gravity.CENTER);
            // A maximum of 20 ems caps the width, so long addresses wrap onto more lines.
            textView.setMaxEms(20);
            textView.setTextSize(15f);
            textView.setTextColor(textColor);
            // Joins street and building, for example "Mill Road ,12". This needs selectedStreet to
            // be set whenever a building is selected.
            textView.setText(handler.activity.selectedStreet.name + " ," + 
                    handler.activity.selectedBuilding.name);
            handler.activity.balloonBitmap = BitmapUtils.createBitmapFromView(
                    handler.activity, textView);
            // Adds a reference to the reference-counted mapsforge bitmap that the marker then
            // draws.
            handler.activity.balloonBitmap.incrementRefCount();
            // The vertical offset of minus half the height lifts the bitmap so its bottom edge
            // sits on the location. A 60-pixel bitmap gets an offset of -30.
            BalloonMarker marker = new BalloonMarker(this,
                    mapPosition.latLong, handler.activity.balloonBitmap, 0,
                    -handler.activity.balloonBitmap.getHeight() / 2);
            handler.activity.mapViews.get(0).getLayerManager().getLayers().add(marker);
        } else if (handler.activity.selectedStreet != null) {
            MapPosition mapPosition = new MapPosition(new LatLong(
                    handler.activity.selectedStreet.latitude, 
                    handler.activity.selectedStreet.longitude), 
                    (byte) 17);
            handler.activity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
        } else if (handler.activity.selectedCity != null) {
            MapPosition mapPosition = new MapPosition(new LatLong(
                    handler.activity.selectedCity.latitude, 
                    handler.activity.selectedCity.longitude), 
                    (byte) 12);
            handler.activity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
        }
    }
}
