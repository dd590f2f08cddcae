/*
 * Builds an osmdroid bitmap tile source for one MBTiles file. createSource takes the zoom range
 * from the tiles table and the image file ending from the metadata "format" row. It opens a
 * read-only handle only for these two queries and closes it before returning. The source keeps the
 * File, so each call to getDatabase opens a fresh handle of its own.
 */
package com.belvaren.map.a;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * A tile source over one MBTiles file (SQLite tables "tiles" and "metadata"). The zoom range
 * comes from the tiles the file holds.
 */
public class MBTilesSource extends BitmapTileSourceBase {

    private static final int TILE_SIZE_PIXELS = 256;

    private final File file;

    private MBTilesSource(String name, int minZoom, int maxZoom, String imageEnding, File file) {
        super(name, minZoom, maxZoom, TILE_SIZE_PIXELS, imageEnding);
        this.file = file;
    }

    /**
     * The defaults hold when a query yields no row: zoom 0 to 0, and "png". With no "format" row
     * in metadata the ending is ".png"; a stored format of "jpg" gives ".jpg".
     */
    public static MBTilesSource createSource(File file) {
        int minZoom = 0;
        int maxZoom = 0;
        String format = "png";
        SQLiteDatabase db = openDatabase(file);
        try {
            Cursor cursor = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM " + MBTilesProvider.TILES_TABLE, null);
            if (cursor.moveToFirst()) {
                minZoom = cursor.getInt(0);
                maxZoom = cursor.getInt(1);
            }
            cursor.close();
            cursor = db.rawQuery("SELECT value FROM metadata WHERE name = ?", new String[] {"format"});
            if (cursor.moveToFirst()) {
                format = cursor.getString(0);
            }
            cursor.close();
        } finally {
            // This is in finally so the handle is released even when a query throws.
            db.close();
        }
        return new MBTilesSource(file.getName(), minZoom, maxZoom, "." + format, file);
    }

    /**
     * Opens a new read-only handle on the file; the caller closes it.
     */
    public SQLiteDatabase getDatabase() {
        return openDatabase(file);
    }

    private static SQLiteDatabase openDatabase(File file) {
        // Both createSource and getDatabase open the file here, so all access is read-only and
        // skips localized collator setup.
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
