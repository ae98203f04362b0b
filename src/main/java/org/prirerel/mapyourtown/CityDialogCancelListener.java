/*
 * Clears the activity's buildingDialogOpen flag when the dialog is cancelled, so
 * CitySearchClickListener stops ignoring clicks and can open a new one.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CityDialogCancelListener implements DialogInterface.OnCancelListener {
    final CitySearchClickListener listener;
    
    CityDialogCancelListener(CitySearchClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        listener.handler.activity.buildingDialogOpen = false;
    }
}
