package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the panel and drops the city and street choices, and the building picked on that street.
 */
class DismissClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Dialog dialog;
    
    DismissClickListener(SearchTypeClickListener handler, Dialog dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View view) {
        handler.activity.selectedCity = null;
        handler.activity.selectedStreet = null;
        handler.activity.selectedBuilding = null;
        dialog.dismiss();
    }
}
