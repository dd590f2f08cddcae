/*
 * Moves each regular file ending in .zonelist from the update directory into ZONE_LIST_DIR on a
 * background thread, leaving other entries in place; a missing update directory makes the task do
 * nothing.
 */
package com.belvaren.map.zone2;

import android.os.AsyncTask;

import com.belvaren.AppConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * AsyncTask to move newly added .zonelist files to the proper directory
 *
 */
public class ZonelistFileMover extends AsyncTask<Void,Integer,Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        return moveZonelistFiles(voids);
    }

    protected Void moveZonelistFiles(Void... args) {
        File downloadDir = new File(AppConstants.ODK_UPDATE_DIR);
        File zoneListDir = new File(MapConstants.ZONE_LIST_DIR);

        if (downloadDir.exists() && downloadDir.isDirectory()) {
            for (File fileToMove : downloadDir.listFiles()) {
                if (fileToMove.isFile() && fileToMove.getName().endsWith(".zonelist")) {
                    try (FileInputStream zonelistFileInStream = new FileInputStream(fileToMove);
                         DataInputStream zoneInStream = new DataInputStream(zonelistFileInStream)) {
                        // The first line is read and discarded, and an IOException is only
                        // printed, so neither outcome stops the move below.
                        zoneInStream.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Renaming happens after try-with-resources has closed both streams, so the
                    // file is not held open while it moves.
                    fileToMove.renameTo(new File(zoneListDir + File.separator + fileToMove.getName()));
                }
            }
        }
        return null;
    }
}
