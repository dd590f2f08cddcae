/*
 * Writes .zone JSON files into the update folder, runs ZoneFileLoader synchronously, and checks
 * the zone database and the files' final locations. writeZoneFile fixes every field except the ID
 * and the polygon, so each test varies only what it needs. Its helpers are public static, so other
 * tests can seed zones the same way.
 */
package com.belvaren.map.zone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvaren.AppConstants;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.map.zone.Zone;
import com.belvaren.map.zone.ZoneInfo;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ZoneFileLoaderTest {

    /** A polygon zone in the update folder's .zone format. */
    public static File writeZoneFile(String id, String polygon) throws Exception {
        // mkdirs only creates what is missing, so repeated calls from several tests do no harm.
        File update = new File(AppConstants.ODK_UPDATE_DIR);
        update.mkdirs();
        new File(MapConstants.MAPS_DIR).mkdirs();
        File file = new File(update, id + ".zone");
        FileUtils.writeStringToFile(file, "{\"ID\":\"" + id + "\",\"Name\":\"Reef " + id + "\",\"Description\":\"No fishing\","
                + "\"ZoneFamily\":\"Protected\",\"RelevantRegion\":\"North\",\"ZoneType\":\"Marine park\","
                + "\"PointOfContact\":\"Harbour office\",\"CreatedDate\":\"01/02/2026\",\"ExpireDate\":\"12/31/2027\","
                + "\"MessageInside\":\"Entering reef\",\"MessageOutside\":\"Leaving reef\",\"Version\":1,"
                + "\"PolygonPoints\":" + polygon + "}", StandardCharsets.UTF_8);
        // The file is returned so callers can corrupt its contents or check that it has gone.
        return file;
    }

    /**
     * A single unclosed ring of four corners: the outer array holds the polygons, and the inner
     * array holds one polygon's points.
     */
    public static final String SQUARE = "[[{\"lat\":10.0,\"lon\":20.0},{\"lat\":10.0,\"lon\":21.0},"
            + "{\"lat\":11.0,\"lon\":21.0},{\"lat\":11.0,\"lon\":20.0}]]";

    /** Runs the loader the way Home and the map download start it, on this thread. */
    public static void loadZones() {
        // Calling doInBackground directly runs the load on the test thread, so results are in the
        // database as soon as the call returns.
        new ZoneFileLoader().doInBackground();
    }

    @Test
    public void zoneFileIsLoadedWithCoordinatesAndExpiryThenMoved() throws Exception {
        File file = writeZoneFile("Z1", SQUARE);

        loadZones();

        ZoneInfo zone = ZoneDbUtil.getZone("Z1");
        assertTrue(zone instanceof Zone);
        assertEquals("Reef Z1", zone.getZoneName());
        // ExpireDate "12/31/2027" is read month first, which gives year 2027.
        assertEquals(2027, zone.getEndDate().get(Calendar.YEAR));
        // the loader's version (1) is stored, not read back as 0
        assertEquals(1, zone.getPriority());
        // All four points of SQUARE are kept, with no closing point added.
        assertEquals(4, ((Zone) zone).buildPolygons().get(0).getPoints().size());
        // Together with the next check, this shows the loader moves a loaded file out of the
        // update folder into the zones folder.
        assertFalse(file.exists());
        assertTrue(new File(MapConstants.ZONES_DIR, "Z1.zone").exists());
    }

    @Test
    public void badZoneFilesAreDroppedWithoutStoppingTheOthers() throws Exception {
        File update = new File(AppConstants.ODK_UPDATE_DIR);
        update.mkdirs();
        File empty = new File(update, "A.zone");
        FileUtils.writeStringToFile(empty, "", StandardCharsets.UTF_8);
        File broken = new File(update, "B.zone");
        FileUtils.writeStringToFile(broken, "{\"ID\":", StandardCharsets.UTF_8);
        File nested = writeZoneFile("C", SQUARE);
        FileUtils.writeStringToFile(nested, FileUtils.readFileToString(nested, StandardCharsets.UTF_8)
                .replace("\"Reef C\"", "[\"Reef\",\"C\"]"), StandardCharsets.UTF_8);
        writeZoneFile("Z2", SQUARE);
        // The JSON literal null is given as PolygonPoints.
        writeZoneFile("Z3", "null");

        loadZones();

        // Each of the three bad files is deleted, whether it is empty, truncated or has a wrongly
        // typed field.
        assertFalse(empty.exists() || broken.exists() || nested.exists());
        assertEquals("Reef Z2", ZoneDbUtil.getZone("Z2").getZoneName());
        // a zone without points draws and contains nothing
        assertTrue(((Zone) ZoneDbUtil.getZone("Z3")).buildPolygons().isEmpty());
    }
}
