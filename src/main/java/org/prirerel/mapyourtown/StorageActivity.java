/*
 * Shows the current map folder from the settings in a text field; the save button stores the
 * trimmed text as the new folder and closes the screen.
 */
package org.prirerel.mapyourtown;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.mapsearch.AppSettings;

/**
 * Lets the user set the folder that holds the map files.
 */
public class StorageActivity extends Activity {
	private AppSettings settings;
	private EditText pathEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		// load returns the shared settings object, so the new path is visible to getInstance
		// callers as soon as it is set.
		settings = AppSettings.load(this);
		pathEdit = (EditText) findViewById(R.id.storage_path);
		pathEdit.setText(settings.rootPath);
		findViewById(R.id.storage_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.rootPath = pathEdit.getText().toString().trim();
				settings.save(StorageActivity.this);
				finish();
			}
		});
	}
}
