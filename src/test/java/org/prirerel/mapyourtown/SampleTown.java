/*
 * Builds the sample town's files on disk: it copies the map file, creates the database from an SQL
 * script one statement at a time, and imports the OSM file into a routing graph. All three go into
 * the app's map folder. Each sample file is found by searching upward from the working directory,
 * so a run started from a subfolder still finds them.
 */
package org.prirerel.mapyourtown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.mapsearch.AppSettings;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Puts the sample town of sample/ (map, database from its SQL, routing graph from its OSM) into the app's map folder. */
public class SampleTown {

    /** Installs mapyourtown.map, mapyourtown.smdb and graph/ into AppSettings.rootPath and returns that folder. */
    public static File install(Context context) {
        File dir = new File(AppSettings.getInstance(context).rootPath);
        dir.mkdirs();
        try {
            Files.copy(sample("mapyourtown.map").toPath(), new File(dir, "mapyourtown.map").toPath(), StandardCopyOption.REPLACE_EXISTING);
            File dbFile = new File(dir, "mapyourtown.smdb");
            // Deleting first means openOrCreateDatabase starts from an empty file, so the script
            // never runs on rows from an earlier install.
            dbFile.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            String sql = new String(Files.readAllBytes(sample("mapyourtown.sql").toPath()), StandardCharsets.UTF_8);
            // Splitting only where a semicolon is followed by whitespace and a line break keeps
            // semicolons inside a line together. Blank pieces, such as whitespace after the final
            // semicolon, are skipped below.
            for (String statement : sql.split(";\\s*\\n")) {
                if (!statement.trim().isEmpty()) db.execSQL(statement);
            }
            db.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // With store-on-flush the imported graph is written to graph/. importOrLoad loads a graph
        // already stored there rather than re-importing it.
        GraphHopper hopper = new GraphHopper().setStoreOnFlush(true);
        hopper.setOSMFile(sample("mapyourtown.osm").getPath());
        hopper.setGraphHopperLocation(new File(dir, "graph").getPath());
        hopper.setEncodingManager(new EncodingManager("car,bike,foot"));
        hopper.setCHEnable(false);
        hopper.importOrLoad();
        hopper.close();
        return dir;
    }

    /** sample/name below the working directory or one of its parents. */
    private static File sample(String name) {
        // The loop ends when getParentFile returns null above the filesystem root, and then the
        // throw below is reached.
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File file = new File(dir, "sample" + File.separator + name);
            if (file.isFile()) return file;
        }
        throw new IllegalStateException("sample/" + name + " not found");
    }
}
