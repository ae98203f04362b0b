/*
 * Clears the activity's streetDialogOpen flag when the street dialog is cancelled, so
 * StreetSearchClickListener opens a new dialog on the next click.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class StreetDialogCancelListener implements DialogInterface.OnCancelListener {
    final StreetSearchClickListener listener;

    StreetDialogCancelListener(StreetSearchClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        listener.handler.activity.streetDialogOpen = false;
    }
}
