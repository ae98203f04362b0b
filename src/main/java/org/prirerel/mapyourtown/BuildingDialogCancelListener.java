/*
 * Clears the activity's dialogShown flag when a dialog is cancelled by the back key or an outside
 * touch, so the flag no longer reports it as shown.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class BuildingDialogCancelListener implements DialogInterface.OnCancelListener {
    final CitySelectClickListener listener;

    BuildingDialogCancelListener(CitySelectClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        listener.searchTypeListener.activity.dialogShown = false;
    }
}
