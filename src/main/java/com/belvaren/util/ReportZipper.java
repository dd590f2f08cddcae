/*
 * Gathers files and directories in memory through addFile, then writeArchive streams them into one
 * zip file. Each added item's entries are named under its own file name. Directories are walked
 * recursively, so their files appear as "dir/child" paths. Any I/O failure is logged and the
 * partly written archive is deleted.
 */
package com.belvaren.util;

import com.obvavik.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects files and directories and writes them into one zip archive for a report.
 */
public class ReportZipper {

    private static final String TAG = ReportZipper.class.getSimpleName();

    /**
     * Items in the order they were added; nothing checks for duplicates or existence until
     * writeArchive runs.
     */
    private final List<File> files = new ArrayList<File>();

    /**
     * Adds a file, or a directory with everything below it, stored under its own name.
     */
    public void addFile(File file) {
        files.add(file);
    }

    /**
     * Writes every added file that exists into the archive destFile.
     */
    public void writeArchive(String destFile) {
        ZipOutputStream zip = null;
        // Set only after every entry and the close have succeeded; the finally block uses it to
        // delete an incomplete archive.
        boolean written = false;
        try {
            zip = new ZipOutputStream(new FileOutputStream(destFile));
            for (File file : files) {
                if (file.exists()) {
                    addEntry(zip, file, file.getName());
                }
            }
            zip.close();
            written = true;
        } catch (IOException e) {
            Logger.errorWithStackTrace(TAG, "Error writing archive " + destFile, e);
        } finally {
            if (zip != null) {
                try {
                    // Covers the failure path; after the successful close in the try block, this
                    // second close does nothing.
                    zip.close();
                } catch (IOException ignore) {
                }
                if (!written) {
                    new File(destFile).delete();
                }
            }
        }
    }

    /**
     * A directory adds no entry of its own, only entries for its files, so an empty directory
     * leaves nothing in the archive; an added "logs" holding "a.txt" gives the entry "logs/a.txt".
     * Two entries with the same name make putNextEntry throw a ZipException, which writeArchive
     * handles like any IOException.
     */
    private void addEntry(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zip, child, name + "/" + child.getName());
                }
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                zip.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        zip.closeEntry();
    }
}
