/*
 * Runs address and point-of-interest lookups against per-map SQLite files named "<map>.smdb"
 * inside a map directory, and turns the query rows into AddressRecord or PoiType lists. Each
 * public query opens its own database with NO_LOCALIZED_COLLATORS, builds SQL whose name column
 * depends on a language code, reads the cursor, closes the database and returns the list. Any
 * exception closes the database and returns the list as it stood, which is empty or partly filled.
 * hasColumn probes the schema so queries can choose between optional columns, such as nearestcity
 * on cities or a per-language column on poitype and Types, with "en" as the fallback.
 * searchAddresses hands its cursor to readPlaces and then sorts, while the POI loaders call
 * distanceMeters to store each place's distance from the map centre.
 */
package app.mapsearch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.prirerel.mapyourtown.SearchLimit;
import org.prirerel.mapyourtown.SearchType;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import resources.ResourceLookup;

public class PlaceSearch {

    /**
     * Reports whether tableName has columnName by running a zero-row query, which still exposes
     * the result's column names; getColumnIndex returns -1 for a missing column. Any exception,
     * for example from a missing table, also yields false, so callers treat "cannot tell" the same
     * as "absent".
     */
    private static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int columnIndex = cursor.getColumnIndex(columnName);
            cursor.close();
            if (columnIndex != -1) {
                return true;
            }
            return false;
        }catch (Exception Exp){
            return false;
        }
    }
    /**
     * Builds a one-entry group from the text after the last dot of inSearchString. It then appends
     * that same record instance for every .map file that has a matching .smdb next to it and whose
     * base name equals the group, ignoring case. With no dot, lastIndexOf gives -1, so the whole
     * string is used. For example, "region.Paris" gives name "Paris" and group "paris", which
     * matches the pair "Paris.map" and "Paris.smdb".
     */
    public static ArrayList<AddressRecord> findMapEntries(File MapDirectory,String inSearchString) {
        ArrayList<AddressRecord> Result = new ArrayList<AddressRecord>();
        String ext = inSearchString.substring(inSearchString.lastIndexOf(".")+1);
        AddressRecord GroupItem = new AddressRecord();
        GroupItem.name = ext;
        GroupItem.group = ext.toLowerCase();
        File[] MapList = MapDirectory.listFiles();
        for (File fMap:MapList) {
            if(fMap.isFile()){
                if(fMap.getPath().endsWith(".map")) {
                    // A file name whose only dot is its first character, such as ".map", has i ==
                    // 0 and keeps an empty base name, which then needs a file called ".smdb" to
                    // match.
                    int i = fMap.getName().lastIndexOf(".");
                    String name = "";
                    if (i > 0) {
                        name = fMap.getName().substring(0, i);
                    }

                    // A second pass over the same listing looks for the database file that pairs
                    // with this map; both files must be present for a match.
                    for (File fm : MapList) {
                        if (fm.isFile()) {
                            if(fm.getName().equals(name+".smdb")){
                                if(name.toLowerCase().equals(GroupItem.group))
                                    Result.add(GroupItem);
                            }
                        }
                    }
                }
            }
        }
        //sort list
        Collections.sort(Result, new Comparator<AddressRecord>() {
            // Orders by name with String.compareTo, which is case-sensitive and compares UTF-16
            // code units, so uppercase letters sort before lowercase ones.
            public int compare(AddressRecord o1, AddressRecord o2) {
                return o1.name.compareTo(o2.name);
            }
        });

        return Result;
    }

    /**
     * Turns every row of c into an AddressRecord, taking the name from the column given by inLang,
     * and closes c when done, so the caller must not touch the cursor afterwards. A null cursor
     * yields an empty list. Each row must carry id, longitude and latitude columns; nearestcity
     * and citypart are optional and are only used when the query selected them.
     */
    private static ArrayList<AddressRecord> readPlaces(Context context, Cursor c, File MapDir, String inMapName, SearchType inSearchType,String inLang){
        ArrayList<AddressRecord> PlacesList = new ArrayList<AddressRecord>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    double tempAddrLon = c.getDouble(c.getColumnIndex("longitude"));
                    double tempAddrLat = c.getDouble(c.getColumnIndex("latitude"));
                    AddressRecord currentRecord = new AddressRecord();
                    currentRecord.id = c.getLong(c.getColumnIndex("id"));

                    currentRecord.name = c.getString(c.getColumnIndex(inLang));
                    // An empty name becomes a single space so the record still has a non-empty
                    // label.
                    if(c.getString(c.getColumnIndex(inLang)).isEmpty())currentRecord.name=" ";
                    currentRecord.group = "";
                    // getColumnIndex returns -1 when the query did not select nearestcity, as in
                    // every city query built outside the hasNearestCity branch, so the suffix is
                    // only built on that schema.
                    if(c.getColumnIndex("nearestcity")>-1) {
                        // Only villages and hamlets with a known nearest city are relabelled;
                        // towns and cities keep an empty group, which places them first after
                        // sortByGroupAndName.
                        if (inSearchType == SearchType.City
                                && (c.getString(c.getColumnIndex("city_type")).equals("village")
                                || c.getString(c.getColumnIndex("city_type")).equals("hamlet"))
                                && ! c.isNull(c.getColumnIndex("nearestcity"))) {
                            currentRecord.group = c.getString(c.getColumnIndex("nearestcity"));
                            // The stored distance is multiplied by 0.001 to turn meters into
                            // kilometres. For example, 2500 becomes 2.5, which the "#.00" pattern
                            // prints as "2.50"; 500 becomes ".50" because # leaves out a zero
                            // integer digit.
                            double nearest_city_distance_km = c.getDouble(c.getColumnIndex("nearestcitydistance")) * 0.001;
                            DecimalFormat df = new DecimalFormat("#.00");
                            String kmUnit = null;
                            try {
                                kmUnit = context.getString(ResourceLookup.resourceIdFor("kilometer_value"));
                            } catch (ResourceLookup.ResourceNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Example label: "Millbrook (Riverton, 2.50 km)", where the unit text
                            // comes from the kilometer_value resource.
                            currentRecord.name = currentRecord.name + " (" + c.getString(c.getColumnIndex("nearestcity")) + ", " + df.format(nearest_city_distance_km) + " " + kmUnit + ")";
                        }
                    }
                    currentRecord.latitude = tempAddrLat;
                    currentRecord.longitude = tempAddrLon;
                    // Only the street queries select citypart; when it is present it replaces the
                    // group, so streets are grouped by their city part.
                    if(c.getColumnIndex("citypart")>-1)
                        currentRecord.group = c.getString(c.getColumnIndex("citypart"));
                    PlacesList.add(currentRecord);
                } while (c.moveToNext());
            }

            // The cursor is closed here rather than by the caller.
            c.close();
        }
        return PlacesList;
    }

    /**
     * Chooses the SQL from the combination of inSearchLimit and inSearchType, runs it against the
     * map's database, maps the rows through readPlaces and sorts the result. City and street names
     * are read from "name" for the "default" language and from "name_<lang>" otherwise, while
     * buildings always use "name". The method returns an empty list if opening, querying or
     * mapping throws, because PlacesList is only replaced after readPlaces succeeds.
     */
    public static ArrayList<AddressRecord> searchAddresses(Context context, File MapDir, String inMapName, SearchType inSearchType, SearchLimit inSearchLimit, String inLang, long inParentId, String inSearchString ) {
        SQLiteDatabase db=null;
        String mSQL="";
        ArrayList<AddressRecord> PlacesList = new ArrayList<AddressRecord>();

        try {

            db = SQLiteDatabase.openDatabase(MapDir + File.separator +inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String colNameCity ="name";

            if(!inLang.equals("default")){
                colNameCity = "name_"+inLang;
            }

            // The nearestcity column decides the city scope. With it, villages and hamlets are
            // included and labelled by their nearest city; without it, only towns and cities are
            // queried.
            boolean hasNearestCity = hasColumn(db, "city", "nearestcity");

            String[] selectionArgs = null;
            switch (inSearchLimit){
                case First50:
                    switch (inSearchType){
                        case City:
                            if(hasNearestCity){
                                // There is no ORDER BY here because the list is re-sorted by group
                                // and name afterwards; LIMIT keeps at most 500 rows.
                                mSQL = "select * from city where city_type in ('town','city','village','hamlet') LIMIT 500";
                            }else {
                                mSQL = "select * from city where city_type in ('town','city') order by " + colNameCity + "  ASC LIMIT 500";
                            }

                            // None of the First50 queries contains a placeholder, so an empty
                            // argument array is passed.
                            selectionArgs = new String[]{};
                            break;
                        case Street:
                            // Streets are tied to their city through the city column, which holds
                            // the parent city id.
                            mSQL = "select * from street where city ="+inParentId+"  LIMIT 300";
                            selectionArgs = new String[]{};
                            break;
                        case House:
                            // CAST(name AS INTEGER) sorts house numbers numerically, so "2" comes
                            // before "10". SQLite takes the leading numeric prefix, so "12a" sorts
                            // as 12 and a name with no leading digits sorts as 0.
                            mSQL = "select * from building where street ="+inParentId+" order by CAST(name AS INTEGER)";
                            selectionArgs = new String[]{};
                            break;
                    }
                    break;
                case ByOneLetter:
                    switch (inSearchType){
                        case City:
                            if(hasNearestCity){
                                mSQL = "select id, "+colNameCity+","+colNameCity+" as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where "+colNameCity+" LIKE ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }else {
                                mSQL = "select id, " + colNameCity + "," + colNameCity + " as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and (" + colNameCity + " LIKE ? OR Additionally LIKE ?) order by " + colNameCity + "  ASC LIMIT 200";
                            }
                            
                            // Prefix match on the upper-cased input: "ber" becomes "BER%".
                            // SQLite's LIKE ignores case for ASCII letters by default.
                            selectionArgs = new String[]{inSearchString.toUpperCase()+"%"};

                            break;
                        case Street:
                            // Street queries also select citypart, which readPlaces copies into
                            // the group.
                            mSQL = "select id, "+colNameCity+",citypart,"+colNameCity+" as Additionally,longitude,latitude from street where city="+inParentId+" and "+colNameCity+" LIKE ?    LIMIT 200";
                            selectionArgs = new String[]{inSearchString.toUpperCase()+"%"};
                            break;
                        case House:
                            mSQL = "select * from building where street ="+inParentId+" and name LIKE ? order by CAST(name AS INTEGER)  ASC";
                            selectionArgs = new String[]{inSearchString.toUpperCase()+"%"};
                            break;
                    }
                    break;
                case All:
                    switch (inSearchType){
                        case City:
                            // Normalises the input to one leading capital with lower case after
                            // it: "nEW york" becomes "New york". An empty string makes substring
                            // throw, which the outer catch turns into an empty result.
                            String capitalized = inSearchString.substring(0,1).toUpperCase() + inSearchString.trim().substring(1).toLowerCase();
                            if(hasNearestCity){
                                mSQL = "select id, "+colNameCity+","+colNameCity+" as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where ("+colNameCity+" LIKE ? OR Additionally LIKE ?) and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }else {
                                mSQL = "select id, " + colNameCity + "," + colNameCity + " as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and (" + colNameCity + " LIKE ? OR Additionally LIKE ?) order by " + colNameCity + "  ASC";
                            }
                            
                            // Both patterns test the same name column, since Additionally is only
                            // an alias of it. "% New york%" finds the term at the start of a later
                            // word, after a space, and "New york%" finds it at the start of the
                            // name.
                            selectionArgs = new String[]{"% " + capitalized + "%", capitalized + "%"};
                            break;
                        case Street:
                            mSQL = "select id, "+colNameCity+",citypart,"+colNameCity+" as Additionally,longitude,latitude from street where city="+inParentId+" and ("+colNameCity+" LIKE ? OR Additionally LIKE ?) LIMIT 200";
                            // This is computed after the SQL text because the values reach the
                            // query only through selectionArgs, not through the string.
                            capitalized = inSearchString.substring(0,1).toUpperCase() + inSearchString.trim().substring(1).toLowerCase();
                            selectionArgs = new String[]{"% " + capitalized + "%", capitalized + "%"};
                            break;
                    }
                    break;
                case Saved:
                    switch (inSearchType){
                        case City:
                            // Saved looks up one city by id, passing the stored id string as the
                            // single bound argument; the choice of columns follows hasNearestCity
                            // as in the other cases.
                            if(!hasNearestCity){
                                mSQL = "select id, " + colNameCity + "," + colNameCity + " as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and id = ? order by " + colNameCity + "  ASC";
                            }else {
                                mSQL = "select id, " + colNameCity + "," + colNameCity + " as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where id = ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }
                            
                            selectionArgs = new String[]{inSearchString};
                            break;
                        case Street:

                            break;
                        case House:

                            break;
                    }
                    break;
            }
            Cursor c = db.rawQuery(mSQL, selectionArgs);
            // Buildings have no per-language name column, so their rows are read from "name".
            if(inSearchType== SearchType.House) {
                PlacesList = readPlaces(context, c, MapDir, inMapName, inSearchType, "name");
            }else{
                PlacesList = readPlaces(context, c, MapDir, inMapName, inSearchType, colNameCity);
            }
            // Cities are ordered by group first. Towns and cities have an empty group and sort
            // before villages and hamlets, which then cluster under their nearest city's name.
            if(inSearchType==SearchType.City){
                sortByGroupAndName(PlacesList);
            }
            if(inSearchType==SearchType.Street){
                //search by name
                Collections.sort(PlacesList, new Comparator<AddressRecord>() {
                    // Streets are ordered by name alone, so streets from different city parts are
                    // interleaved.
                    public int compare(AddressRecord o1, AddressRecord o2) {
                        return o1.name.compareTo(o2.name);
                    }
                });
            }

            // The database is closed here on success; the catch closes it on the failure path.
            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }
        return PlacesList;
    }

    /**
     * Returns the city that owns the most streets, as a list of at most one record because the
     * subquery keeps a single city id; on a tie, the city is whichever one SQLite lists first.
     * Only id, name and coordinates are filled, with the name column chosen from inLang as in
     * searchAddresses.
     */
    public static ArrayList<AddressRecord> findTopCity(File MapDir, String inMapName,String inLang) {
        SQLiteDatabase db=null;
        String mSQL="";
        ArrayList<AddressRecord> PlacesList = new ArrayList<AddressRecord>();

        try {
            String colNameCity ="name";

            if(!inLang.equals("default")){
                colNameCity = "name_"+inLang;
            }

            db = SQLiteDatabase.openDatabase(MapDir + File.separator +inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // String.format receives no arguments and the text has no format specifiers, so the
            // SQL is used as written.
            mSQL = String.format("select * from city where id in  (select city  from street group by city order by count(city) desc LIMIT 1)");
            Cursor c = db.rawQuery(mSQL, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        double tempAddrLon = c.getDouble(c.getColumnIndex("longitude"));
                        double tempAddrLat = c.getDouble(c.getColumnIndex("latitude"));
                        AddressRecord currentRecord = new AddressRecord();
                        currentRecord.id = c.getLong(c.getColumnIndex("id"));

                        currentRecord.name = c.getString(c.getColumnIndex(colNameCity));
                        currentRecord.longitude = tempAddrLon;
                        currentRecord.latitude = tempAddrLat;
                        PlacesList.add(currentRecord);
                    } while (c.moveToNext());
                }

                c.close();
            }
            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }
        return PlacesList;
    }

    /**
     * Loads every POI inside the latitude and longitude box, joined with poitype to get a type
     * name in Lang, or in "en" when poitype has no such column. Each record gets its distance in
     * meters from the map centre via distanceMeters, a display name, and a group set to the type
     * name.
     */
    public static ArrayList<AddressRecord> loadPoisInArea(File MapDir, double MapCenterLatitude, double MapCenterLongitude, String inMapName, String Lang,  double maxLat, double minLat, double maxLon, double minLon) {
        SQLiteDatabase db=null;
        String mSQL="";
        ArrayList<AddressRecord> PlacesList = new ArrayList<AddressRecord>();
        try {
            db = SQLiteDatabase.openDatabase(MapDir + File.separator +inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // The box is the intersection of two id sets, one per axis. BETWEEN includes the
            // bounds, and no row matches if minLat exceeds maxLat. The %s slot is left for the
            // type-name column and is filled by String.format below.
            mSQL = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in  (   "+
                    "select id from poi where latitude between "+minLat+" and "+maxLat+"  intersect   "+
                    "select id from poi where longitude between " + minLon + " and " + maxLon + " ) and "+
                    "t.typeid=p.typeid and p.subtype = t.tagvalue";
            // The language code becomes a column name, so falling back to "en" keeps the query
            // valid on databases that lack that language.
            if(!hasColumn(db, "poitype", Lang)) {
                mSQL = String.format(mSQL, "en");
            }else{
                mSQL = String.format(mSQL, Lang);
            }

            Cursor c = db.rawQuery(mSQL, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        double tempAddrLon = c.getDouble(c.getColumnIndex("Longitude"));
                        double tempAddrLat = c.getDouble(c.getColumnIndex("Latitude"));
                        AddressRecord currentRecord = new AddressRecord();

                        // Distance from the map centre in meters, computed in Java for each row
                        // after the query.
                        currentRecord.distance = PlaceSearch.distanceMeters(MapCenterLatitude, MapCenterLongitude, tempAddrLat, tempAddrLon);

                        // An unnamed POI is labelled by its type name alone; a named one becomes
                        // "name (type)", for example "Central (Cafe)". The group is the type name
                        // in both cases.
                        if(c.getString(c.getColumnIndex("name")).length()==0){
                            currentRecord.name = c.getString(c.getColumnIndex("TypeName")).toString();
                            currentRecord.group = c.getString(c.getColumnIndex("TypeName")).toString();
                        }else{
                            currentRecord.name = c.getString(c.getColumnIndex("name")).toString() + " (" + c.getString(c.getColumnIndex("TypeName")).toString() + ")";
                            currentRecord.group = c.getString(c.getColumnIndex("TypeName")).toString();
                        }
                        currentRecord.longitude = tempAddrLon;
                        currentRecord.latitude = tempAddrLat;

                        PlacesList.add(currentRecord);
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }
        return PlacesList;
    }

    /**
     * Uses the same box query and POI-to-record mapping as loadPoisInArea, narrowed to names that
     * match any of five LIKE patterns. The group here is the typeid value as text rather than the
     * type name.
     */
    public static ArrayList<AddressRecord> searchPoisByName(File MapDir, double MapCenterLatitude, double MapCenterLongitude, String inMapName, String Lang, String inSearchString,  double maxLat, double minLat, double maxLon, double minLon) {
        SQLiteDatabase db=null;
        String mSQL="";
        ArrayList<AddressRecord> PlacesList = new ArrayList<AddressRecord>();
        try {
            db = SQLiteDatabase.openDatabase(MapDir + File.separator +inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            mSQL = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in  ("+
                    "   select id from poi where latitude between "+minLat+" and "+maxLat+"  intersect   "+
                    "select id from poi where longitude between " + minLon + " and " + maxLon + " "+
                    ") and t.typeid=p.typeid and p.subtype = t.tagvalue and (p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ?)";

            // Same capitalisation as in searchAddresses; an empty search string throws here and
            // yields an empty list.
            String capitalized = inSearchString.substring(0,1).toUpperCase() + inSearchString.trim().substring(1).toLowerCase();
            // For "cafe" the five patterns are "%Cafe%", "Cafe%", "%Cafe", "Cafe" and "%cafe%":
            // contains, starts with, ends with and equals the capitalised term, plus contains the
            // raw input. A row that matches several patterns still appears once, since the OR
            // forms a single condition per row.
            String[] selectionArgs = new String[]{"%"+capitalized+"%",capitalized+"%", "%" + capitalized, capitalized, "%" + inSearchString + "%"};

            // Formatting happens after the arguments are built; String.format leaves the ?
            // placeholders alone and only fills %s with the language column.
            if(!hasColumn(db, "poitype", Lang)) {
                mSQL = String.format(mSQL,"en");
            }else{
                mSQL = String.format(mSQL,Lang);
            }

            Cursor c = db.rawQuery(mSQL, selectionArgs);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        double tempAddrLon = c.getDouble(c.getColumnIndex("Longitude"));
                        double tempAddrLat = c.getDouble(c.getColumnIndex("Latitude"));
                        AddressRecord currentRecord = new AddressRecord();

                        currentRecord.distance = PlaceSearch.distanceMeters(MapCenterLatitude, MapCenterLongitude, tempAddrLat, tempAddrLon);

                        if(c.getString(c.getColumnIndex("name")).length()==0){
                            currentRecord.name = c.getString(c.getColumnIndex("TypeName")).toString();
                            currentRecord.group = c.getString(c.getColumnIndex("typeid")).toString();
                        }else{
                            currentRecord.name = c.getString(c.getColumnIndex("name")).toString() + " (" + c.getString(c.getColumnIndex("TypeName")).toString() + ")";
                            currentRecord.group = c.getString(c.getColumnIndex("typeid")).toString();
                        }
                        currentRecord.longitude = tempAddrLon;
                        currentRecord.latitude = tempAddrLat;

                        PlacesList.add(currentRecord);
                    } while (c.moveToNext());
                }

                c.close();
            }
            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }
        return PlacesList;
    }

    /**
     * Returns true when at least one building row references inStreetId; any failure, such as a
     * database that cannot be opened, gives false.
     */
    public static boolean hasBuildings(File MapDir, String inMapName, long inStreetId){
        SQLiteDatabase db=null;
        String mSQL="";
        boolean Result = false;

        try {
            db = SQLiteDatabase.openDatabase(MapDir + File.separator + inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            mSQL = "select count(*) as cnt from building where street=" + inStreetId;

            Cursor c = db.rawQuery(mSQL, new String[]{});
            if (c.moveToFirst()) {
                int count = c.getInt(c.getColumnIndex("cnt"));
                if(count>0){
                    Result=true;
                }
            }
            c.close();
            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }

        return Result;
    }

    /**
     * Same count check as hasBuildings, applied to the streets of city inCityId.
     */
    public static boolean hasStreets(File MapDir, String inMapName, int inCityId){
        SQLiteDatabase db=null;
        String mSQL="";
        boolean Result = false;

        try {
            db = SQLiteDatabase.openDatabase(MapDir + File.separator + inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            mSQL = "select count(*) as cnt from street where city=" + inCityId;

            Cursor c = db.rawQuery(mSQL, new String[]{});
            if (c.moveToFirst()) {
                int count = c.getInt(c.getColumnIndex("cnt"));
                if(count>0){
                    Result=true;
                }
            }
            c.close();
            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }

        return Result;

    }

    /**
     * Loads the POIs of type typeId, joined with poitype for a type name in Lang or "en", and maps
     * them as loadPoisInArea does. Rows are filtered by type only, across the whole map database.
     */
    public static ArrayList<AddressRecord> loadPoisByType(File MapDir, double MapCenterLatitude, double MapCenterLongitude, String inMapName, String Lang, int typeId, double maxLat, double minLat, double maxLon, double minLon) {
        SQLiteDatabase db=null;
        String mSQL="";
        ArrayList<AddressRecord> PlacesList = new ArrayList<AddressRecord>();
        try {
            db = SQLiteDatabase.openDatabase(MapDir + File.separator +inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Two format slots: the first %s takes the type-name column and the second takes the
            // numeric type id.
            mSQL = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.typeid=%s and t.typeid=p.typeid and p.subtype = t.tagvalue";

            if(!hasColumn(db, "poitype", Lang)) {
                mSQL = String.format(mSQL, "en", typeId);
            }else{
                mSQL = String.format(mSQL, Lang, typeId);
            }

            Cursor c = db.rawQuery(mSQL, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        double tempAddrLon = c.getDouble(c.getColumnIndex("Longitude"));
                        double tempAddrLat = c.getDouble(c.getColumnIndex("Latitude"));
                        AddressRecord currentRecord = new AddressRecord();

                        currentRecord.distance = PlaceSearch.distanceMeters(MapCenterLatitude, MapCenterLongitude, tempAddrLat, tempAddrLon);

                        if(c.getString(c.getColumnIndex("name")).length()==0){
                            currentRecord.name = c.getString(c.getColumnIndex("TypeName")).toString();
                            currentRecord.group = c.getString(c.getColumnIndex("TypeName")).toString();
                        }else{
                            currentRecord.name = c.getString(c.getColumnIndex("name")).toString() + " (" + c.getString(c.getColumnIndex("TypeName")).toString() + ")";
                            currentRecord.group = c.getString(c.getColumnIndex("TypeName")).toString();
                        }
                        currentRecord.longitude = tempAddrLon;
                        currentRecord.latitude = tempAddrLat;

                        PlacesList.add(currentRecord);
                    } while (c.moveToNext());
                }
                c.close();
            }

            db.close();

        }catch(Exception Exp){
            if(db!=null)db.close();
        }
        return PlacesList;
    }

    /**
     * Reads the POI categories from Types in ordershow order, each with its name in Lang (or "en"
     * when Types has no such column), an icon name and an id. Returns an empty list on any
     * failure.
     */
    public static ArrayList<PoiType> loadPoiTypes(File MapDir,String inMapName, String Lang){
        ArrayList<PoiType> Result = new ArrayList<PoiType>();
        SQLiteDatabase db=null;

        PoiType currentRecord;
        try {
            db = SQLiteDatabase.openDatabase(MapDir + File.separator + inMapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            Cursor c = null;
            if(hasColumn(db,"Types",Lang)){
                c = db.rawQuery(String.format("SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM  Types ORDER BY ordershow ASC", Lang), new String[]{});
            }else{
                c = db.rawQuery(String.format("SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM  Types ORDER BY ordershow ASC", "en"), new String[]{});
            }

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        currentRecord = new PoiType();
                        currentRecord.name = c.getString(c.getColumnIndex("TypeName")).toString();
                        currentRecord.icon = c.getString(c.getColumnIndex("NameIcon")).toString();
                        currentRecord.id = c.getInt(c.getColumnIndex("ID"));
                        Result.add(currentRecord);
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        }catch (Exception e){
            if(db!=null)db.close();
        }
        return Result;
    }

    /**
     * Computes the haversine great-circle distance in meters on a sphere of radius 6,372,800 m,
     * with inputs in degrees. For example, from (0, 0) to (1, 0), dLat is about 0.017453 rad, a is
     * about 7.615e-5, c equals dLat, and the result is about 111,227 m.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
            double earthRadius = 6372800; //meters
            double dLat = degreesToRadians(lat2-lat1);
            double dLng = degreesToRadians(lng2-lng1);
            double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(degreesToRadians(lat1)) * Math.cos(degreesToRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
            // The asin form turns the haversine value back into the central angle in radians.
            double c = 2 * Math.asin(Math.sqrt(a));
            return earthRadius * c;
    }

    /**
     * Sorts in place by group, then by name within equal groups. Both comparisons use
     * case-sensitive String.compareTo, so an empty group sorts before any non-empty one, for
     * example "" before "Riverton".
     */
    private static void sortByGroupAndName(ArrayList<AddressRecord> list) {
        Collections.sort(list, new Comparator<AddressRecord>() {
            @Override
            public int compare(AddressRecord o1, AddressRecord o2) {
                String x1 = o1.group;
                String x2 = o2.group;
                int sComp = x1.compareTo(x2);

                if (sComp != 0) {
                    return sComp;
                }else{
                    x1 = o1.name;
                    x2 = o2.name;
                    return x1.compareTo(x2);
                }
            }
        });
    }

    /**
     * Example: 180 gives π and 90 gives π/2.
     */
    private static double degreesToRadians(double degrees) {
        return degrees / 180.0 * Math.PI;
    }

}
