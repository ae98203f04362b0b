/*
 * Handles the dialog's cancel button by clearing buildingDialogOpen and then dismissing. The flag
 * is reset here because dismiss alone does not run the cancel listener.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CityDialogNegativeListener implements DialogInterface.OnClickListener {
    final CitySearchClickListener listener;

    CityDialogNegativeListener(CitySearchClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int button) {
        listener.handler.activity.buildingDialogOpen = false;
        dialog.dismiss();
    }
}
