/*
 * Handles the Cancel button of the city picker: it clears the activity's dialogShown flag so a
 * picker can open again, then dismisses the dialog.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CityDialogCancelClickListener implements DialogInterface.OnClickListener {
	final CitySelectClickListener citySelectListener;

	CityDialogCancelClickListener(CitySelectClickListener self) {
		citySelectListener = self;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		citySelectListener.searchTypeListener.activity.dialogShown = false;
		dialog.dismiss();
	}
}
