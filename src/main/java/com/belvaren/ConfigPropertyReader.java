/*
 * Loads UTF-8 key/value properties into one Properties instance that the reader holds, either from
 * a named file under Collect.FORMS_PATH or from a stream the caller supplies, and counts the
 * newline bytes in a file. Both load methods add to that same instance, so repeated loads merge
 * their keys, with later values replacing earlier ones. The returned object is that shared
 * instance, not a copy.
 */
package com.belvaren;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.Collect;

public class ConfigPropertyReader {

    private Properties properties;

    public ConfigPropertyReader(Context context) {
        properties = new Properties();
    }

    public Properties loadFromFile(String filename) {


        InputStream stream = null;

        try {
            // The filename is joined to the forms directory with the platform separator. A missing
            // file lands in the catch and is logged, and the properties loaded so far are
            // returned.
            stream = new FileInputStream(Collect.FORMS_PATH + File.separator  + filename);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            properties.load(reader);
        } catch (IOException e) {
            Log.e("ConfigPropertyReader", e.toString());
        }
        finally {
            // closeQuietly also handles the null stream that is left when opening the file fails.
            IOUtils.closeQuietly(stream);
        }
        return properties;
    }

    /**
     * The caller keeps ownership of input, and this method does not close it.
     */
    public Properties loadFromStream(InputStream input) {

        try {

            InputStreamReader reader = new InputStreamReader(input, "UTF-8");

            properties.load(reader);
        } catch (IOException e) {
            Log.e("ConfigPropertyReader", e.toString());
        }

        return properties;
    }

    /**
     * Counts '\n' bytes, reading them in 1024-byte chunks. A non-empty file with no newline counts
     * as one line, so "abc" gives 1, "a\nb\n" gives 2, and an empty file gives 0.
     */
    public int countLines(String filename) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean endsWithoutNewLine = false;
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n')
                        ++count;
                }
                endsWithoutNewLine = (c[readChars - 1] != '\n');
            }
            if(count == 0 && endsWithoutNewLine) {
                return 1;
            }
            return count;
        } finally {
            is.close();
        }
    }

}
