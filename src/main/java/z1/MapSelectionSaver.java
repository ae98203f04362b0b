/*
 * Stores picked addresses as one JSON array string under a single key in a private
 * SharedPreferences file, and reads them back as MapSelection objects. save rebuilds the array
 * with the new entry first and all older entries after it, so loadAll returns the history newest
 * first. Nothing removes duplicates or caps the length.
 */
package z1;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the history of picked addresses in SharedPreferences as JSON, newest first.
 */
public class MapSelectionSaver {
	private static final String PREFS = "history";
	private static final String KEY = "selections";

	public static void save(Context context, MapSelection s) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			// An absent key reads as an empty JSON array, so the first save starts from an empty
			// history.
			JSONArray old = new JSONArray(prefs.getString(KEY, "[]"));
			JSONArray array = new JSONArray();
			JSONObject o = new JSONObject();
			// org.json's put removes the key when the value is null, so null names and areas are
			// not stored and load back as null through optString's null fallback.
			o.put("address", s.address);
			o.put("hasCity", s.hasCity).put("hasStreet", s.hasStreet).put("hasBuilding", s.hasBuilding);
			o.put("cityId", s.cityId).put("streetId", s.streetId).put("buildingId", s.buildingId);
			o.put("cityName", s.cityName).put("streetName", s.streetName).put("buildingName", s.buildingName);
			o.put("cityArea", s.cityArea).put("streetArea", s.streetArea).put("buildingArea", s.buildingArea);
			// put rejects NaN or infinite doubles with a JSONException.
			o.put("cityLatitude", s.cityLatitude).put("cityLongitude", s.cityLongitude);
			o.put("streetLatitude", s.streetLatitude).put("streetLongitude", s.streetLongitude);
			o.put("buildingLatitude", s.buildingLatitude).put("buildingLongitude", s.buildingLongitude);
			array.put(o);
			for (int i = 0; i < old.length(); i++) {
				array.put(old.get(i));
			}
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// new string for a following loadAll.
			prefs.edit().putString(KEY, array.toString()).apply();
		} catch (JSONException e) {
			// Reached when the stored text is not a JSON array or a put fails; the stored history
			// then stays as it was.
			e.printStackTrace();
		}
	}

	public static List<MapSelection> loadAll(Context context) {
		List<MapSelection> list = new ArrayList<MapSelection>();
		try {
			JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				MapSelection s = new MapSelection();
				s.address = o.optString("address", null);
				// Missing keys fall back to false for the flags, 0 for the ids and NaN for the
				// coordinates.
				s.hasCity = o.optBoolean("hasCity");
				s.hasStreet = o.optBoolean("hasStreet");
				s.hasBuilding = o.optBoolean("hasBuilding");
				s.cityId = o.optLong("cityId");
				s.streetId = o.optLong("streetId");
				s.buildingId = o.optLong("buildingId");
				s.cityName = o.optString("cityName", null);
				s.streetName = o.optString("streetName", null);
				s.buildingName = o.optString("buildingName", null);
				s.cityArea = o.optString("cityArea", null);
				s.streetArea = o.optString("streetArea", null);
				s.buildingArea = o.optString("buildingArea", null);
				s.cityLatitude = o.optDouble("cityLatitude");
				s.cityLongitude = o.optDouble("cityLongitude");
				s.streetLatitude = o.optDouble("streetLatitude");
				s.streetLongitude = o.optDouble("streetLongitude");
				s.buildingLatitude = o.optDouble("buildingLatitude");
				s.buildingLongitude = o.optDouble("buildingLongitude");
				list.add(s);
			}
		} catch (JSONException e) {
			// An entry that is not an object ends the loop here, so the list keeps only the
			// entries read before it.
			e.printStackTrace();
		}
		return list;
	}
}
