/*
 * Handles the street dialog's cancel button by resetting streetDialogOpen and dismissing, since a
 * plain dismiss does not run the cancel listener that also resets it.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class StreetDialogNegativeListener implements DialogInterface.OnClickListener {
    final StreetSearchClickListener listener;

    StreetDialogNegativeListener(StreetSearchClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int button) {
        listener.handler.activity.streetDialogOpen = false;
        dialog.dismiss();
    }
}
