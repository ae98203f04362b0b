package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the panel and drops the city and street choices. The selected building is left as it was.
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
        dialog.dismiss();
    }
}
