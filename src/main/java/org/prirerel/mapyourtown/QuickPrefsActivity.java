/*
 * Shows the preference screen loaded from the preferences XML and makes its pref_storage entry
 * open StorageActivity.
 */
package org.prirerel.mapyourtown;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import resources.ResourceLookup;

public class QuickPrefsActivity extends PreferenceActivity  {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			addPreferencesFromResource(ResourceLookup.xml("preferences"));
		}
		catch (ResourceLookup.LookupException e) {
			e.printStackTrace();
		}
		Preference storageSettings = findPreference("pref_storage");
		// findPreference returns null when the XML did not load or lacks that key, so the listener
		// is attached only when the entry exists.
		if (storageSettings != null) {
			storageSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent show = new Intent(getApplicationContext(), StorageActivity.class);
					startActivity(show);
					// Returning true marks the click as handled.
					return true;
				}	
			});
		}
	}
}
