/*
 * Keeps the app's settings and the favourites of each map in one private SharedPreferences file.
 * load reads every setting into one object shared per application context and returns it,
 * getInstance hands back that object while the application is unchanged, and save writes its
 * fields back. Each map's favourites are one JSON array string under a key built from the map
 * name. Adding, updating or removing a favourite reads the whole array, changes it in memory and
 * writes all of it back.
 */
package app.mapsearch;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's saved settings (map folder, purchase, rating prompt, saved city) and its favourites
 * per map, kept in SharedPreferences.
 */
public class AppSettings {
	/**
	 * Name of the preferences file that holds both the settings and every favourites key.
	 */
	private static final String PREFS = "settings";

	public String rootPath;
	public boolean purchased;
	public String savedCityId;
	public int launchCount;
	public boolean ratedApp;
	public boolean declinedRating;

	// The one state that load and getInstance give, kept for one application (a test's own app).
	private static AppSettings shared;
	/**
	 * Application context the shared object was made for; the identity check lets a different
	 * application get a fresh object.
	 */
	private static Context sharedApp;

	public static AppSettings load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// When the object is reused, its fields are still read again below, so load throws away
		// changes made to it that were never saved.
		if (shared == null || sharedApp != context.getApplicationContext()) {
			shared = new AppSettings();
			sharedApp = context.getApplicationContext();
		}
		AppSettings settings = shared;
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so internal app
		// storage then becomes the default folder.
		if (dir == null) dir = context.getFilesDir();
		settings.rootPath = prefs.getString("rootPath", dir.getAbsolutePath());
		settings.purchased = prefs.getBoolean("purchased", false);
		settings.savedCityId = prefs.getString("savedCityId", null);
		settings.launchCount = prefs.getInt("launchCount", 0);
		settings.ratedApp = prefs.getBoolean("ratedApp", false);
		settings.declinedRating = prefs.getBoolean("declinedRating", false);
		return settings;
	}

	public static AppSettings getInstance(Context context) {
		// A reused object is returned without reading preferences again, unlike a direct call to
		// load.
		return shared != null && sharedApp == context.getApplicationContext() ? shared : load(context);
	}

	public void save(Context context) {
		// apply commits the edit asynchronously, so the call returns before the write reaches
		// disk.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("rootPath", rootPath)
				.putBoolean("purchased", purchased)
				.putString("savedCityId", savedCityId)
				.putInt("launchCount", launchCount)
				.putBoolean("ratedApp", ratedApp)
				.putBoolean("declinedRating", declinedRating)
				.apply();
	}

	public List<Favorite> loadFavorites(Context context, String mapName) {
		List<Favorite> favorites = new ArrayList<Favorite>();
		// A map with no favourites key gets "[]", which parses to an empty list.
		String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("favorites_" + mapName, "[]");
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Favorite f = new Favorite();
				f.setMapName(o.optString("mapName", null));
				f.setComment(o.optString("comment", null));
				// getDouble and getInt throw when the key is missing, and the catch then returns
				// the favourites parsed before the bad entry.
				f.setLatitude(o.getDouble("latitude"));
				f.setLongitude(o.getDouble("longitude"));
				f.setTimestamp(o.optString("timestamp", null));
				f.setColorIndex(o.getInt("colorIndex"));
				favorites.add(f);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return favorites;
	}

	public void addFavorite(Context context, Favorite favorite, String mapName) {
		List<Favorite> favorites = loadFavorites(context, mapName);
		favorites.add(favorite);
		saveFavorites(context, favorites, mapName);
	}

	public void updateFavorite(Context context, Favorite newFavorite, Favorite oldFavorite, String mapName) {
		List<Favorite> favorites = loadFavorites(context, mapName);
		for (int i = 0; i < favorites.size(); i++) {
			// Every entry at the old favourite's coordinates is replaced, not only the first one.
			if (samePlace(favorites.get(i), oldFavorite)) favorites.set(i, newFavorite);
		}
		saveFavorites(context, favorites, mapName);
	}

	public void removeFavorite(Context context, Favorite favorite, String mapName) {
		List<Favorite> favorites = loadFavorites(context, mapName);
		// Walking backwards lets remove(i) drop entries without skipping the entry that would
		// slide into index i.
		for (int i = favorites.size() - 1; i >= 0; i--) {
			if (samePlace(favorites.get(i), favorite)) favorites.remove(i);
		}
		saveFavorites(context, favorites, mapName);
	}

	private static boolean samePlace(Favorite a, Favorite b) {
		// Exact double equality: only the same stored coordinates match, for example values read
		// back from this same JSON.
		return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
	}

	private void saveFavorites(Context context, List<Favorite> favorites, String mapName) {
		JSONArray array = new JSONArray();
		try {
			for (Favorite f : favorites) {
				JSONObject o = new JSONObject();
				// In org.json, putting a null value removes the key, and optString with a null
				// fallback turns that absence back into null on load.
				o.put("mapName", f.getMapName());
				o.put("comment", f.getComment());
				o.put("latitude", f.getLatitude());
				o.put("longitude", f.getLongitude());
				o.put("timestamp", f.getTimestamp());
				o.put("colorIndex", f.getColorIndex());
				array.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("favorites_" + mapName, array.toString()).apply();
	}
}
