/*
 * Tile provider module for osmdroid that reads map tiles from an SQLite MBTiles database exposed
 * by an MBTilesSource. The base class runs MBTilesTileLoader to serve tile requests. Each loadTile
 * call gets the database from the source and queries the tile_data blob for the requested column,
 * row and zoom. It then turns that blob into a Drawable through the same source. Zoom limits come
 * from whichever source is current.
 */
package com.belvaren.map.a;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import com.obvavik.utils.Logger;

/**
 * Allows the application to read tiles from an MBTiles file.
 */
public class MBTilesProvider extends MapTileFileStorageProviderBase {
    private static final String TAG = MBTilesProvider.class.getSimpleName();
    public static final String TILES_TABLE = "tiles";
    private static final String TILE_DATA_COLUMN = "tile_data";
    private MBTilesSource tileSource;

    public MBTilesProvider(
            final IRegisterReceiver pRegisterReceiver,
            final File tilePath,
            final MBTilesSource source) {

        // The two numbers are the osmdroid base constructor's thread pool size and pending request
        // queue size.
        super(pRegisterReceiver, 8, 40);
        this.tileSource = source;
    }

    @Override
    protected String getName() {
        return "MBTiles File Archive Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "mbtilesarchive";
    }

    @Override
    protected Runnable getTileLoader() {
        return new MBTilesTileLoader();
    }

    /**
     * Tiles come from a local file, so the provider reports that it needs no data connection.
     */
    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return tileSource.getMaximumZoomLevel();
    }

    @Override
    public void setTileSource(final ITileSource tileSource) {
        // Sources of any other type are ignored, which keeps the provider bound to a
        // database-backed MBTilesSource.
        if (tileSource instanceof MBTilesSource) {
            this.tileSource = (MBTilesSource) tileSource;
        }
    }

    private class MBTilesTileLoader extends MapTileModuleProviderBase.TileLoader {
        @Override
        public Drawable loadTile(final MapTileRequestState state) {
            Drawable drawable = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;

            // When storage is unavailable, the loader returns null without opening the database.
            if (isSdCardAvailable()) {
                try {
                    final MapTile tile = state.getMapTile();

                    // MBTiles stores rows in TMS order, so the y coordinate is flipped
                    final String[] paramValues = { Integer.toString(tile.getX()),
                            Double.toString(Math.pow(2, tile.getZoomLevel()) - tile.getY() - 1), Integer.toString(tile.getZoomLevel()) };
                    // For zoom 2 and y 0 the row is 2^2 - 0 - 1 = 3. Because Math.pow yields a
                    // double, the row parameter is passed as "3.0", while column and zoom are
                    // plain integer strings.
                    String[] tilesColumn = {TILE_DATA_COLUMN};
                    // Each call closes both the cursor and the database it obtained in the finally
                    // block, whether or not a tile was found.
                    db = tileSource.getDatabase();
                    cursor = db.query(TILES_TABLE, tilesColumn, "tile_column=? and tile_row=? and zoom_level=?",
                            paramValues, null, null, null);

                    // A tile missing from the table gives an empty cursor and a null drawable;
                    // only the first matching row is read.
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        InputStream is = new ByteArrayInputStream(cursor.getBlob(0));
                        drawable = tileSource.getDrawable(is);
                        is.close();
                    }

                } catch (BitmapTileSourceBase.LowMemoryException e) {
                    Logger.errorWithStackTrace(TAG, "Error loading the tiles", e);
                } catch (IOException e) {
                    Logger.errorWithStackTrace(TAG, "Error closing inputsrea", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (db != null) {
                        db.close();
                    }
                }
            }
            return drawable;
        }
    }
}
