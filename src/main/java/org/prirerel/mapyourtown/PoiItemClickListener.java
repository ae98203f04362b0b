/*
 * Turns a tap on the POI-type list into a search: the tapped row's name is matched against the
 * activity's poiTypes, and the matching id is passed to searchPoiType.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class PoiItemClickListener implements DialogInterface.OnClickListener {
	final String[] items;
	final SearchTypeClickListener searchTypeListener;

	PoiItemClickListener(SearchTypeClickListener self, String[] str) {
		searchTypeListener = self;
		items = str;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		if (searchTypeListener.activity.poiTypes != null) {
			String selectedItem = items[item];
			int selectedItemId = 0;
			// There is no break, so with duplicate names the last match wins. An id of 0 counts as
			// not found, so nothing is searched when no name matches or the matching type has id
			// 0.
			for (int i = 0; i < searchTypeListener.activity.poiTypes.size(); i++) {
				if (searchTypeListener.activity.poiTypes.get(i).name.equals(selectedItem)) {
					selectedItemId = searchTypeListener.activity.poiTypes.get(i).id;
				}
			}
			if (selectedItemId != 0) searchTypeListener.activity.searchPoiType(selectedItemId);
		}
	}
}
