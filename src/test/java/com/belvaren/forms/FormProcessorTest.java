/*
 * Runs FormProcessor on catch report instances written to a temporary folder, using either the
 * processing file shipped in the app's assets or small processing files written by the test. The
 * binary test splits the packed bit string into fixed field widths and decodes each one back to
 * the instance values. The other tests check that a species line with no unit is skipped and that
 * a value outside every range gives NONE.
 */
package com.belvaren.forms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The shipped catch report's processing file, and a text one, run through FormProcessor.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FormProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * %s is filled with catch_kg, so each test can choose the catch weight while the other fields
     * stay the same.
     */
    private static final String INSTANCE = "<catch_report id=\"catch_report\" version=\"1\">"
            + "<start>2026-12-16T10:30:00.000+00:00</start><vessel>Albatross</vessel><fished>yes</fished>"
            + "<species>YFT</species><catch_kg>%s</catch_kg><lat>-12.5</lat><lon>-150.25</lon></catch_report>";

    @Before
    public void mountStorage() {
        // Shared storage is marked as mounted before each test, as it would be on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    private File shippedProcessingFile() throws IOException {
        File f = new File(tmp.getRoot(), "catch_report_processing.txt");
        // The asset is copied into a real file because FormProcessor is built from a File.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("clsaforms/catch_report_processing.txt");
        Files.copy(in, f.toPath());
        in.close();
        return f;
    }

    @Test
    public void binaryTemplatePacksEachFieldToItsBits() throws Exception {
        FormProcessor processor = new FormProcessor(RuntimeEnvironment.getApplication(), shippedProcessingFile());
        String bits = processor.processBinaryForm(write("i.xml", String.format(INSTANCE, "1200")));

        // fixed 4,5 | date: year-2000 6, month 4, day 5, hour 5, minute 6 | lat 21 | lon 22 |
        // species 3 letters of 5 bits | catch 16: 104 bits, a whole number of bytes.
        assertEquals(104, bits.length());
        // The widths add up to 104, matching the length assert, so the slices cover every bit
        // once.
        int[] widths = { 4, 6, 4, 5, 5, 6, 21, 22, 5, 5, 5, 16 };
        long[] v = new long[widths.length];
        int at = 0;
        for (int i = 0; i < widths.length; i++) {
            // Each slice is read as an unsigned base-2 number; for example a latitude of -12.5 is
            // stored as (-12.5 + 90) × 10000 = 775000, and a longitude of -150.25 as (-150.25 +
            // 360) × 10000 = 2097500.
            v[i] = Long.parseLong(bits.substring(at, at + widths[i]), 2);
            at += widths[i];
        }
        assertEquals(5, v[0]);
        assertEquals("2026-12-16 10:30", String.format("%d-%02d-%02d %02d:%02d", 2000 + v[1], v[2], v[3], v[4], v[5]));
        assertEquals(-12.5, v[6] / 10000.0 - 90, 1e-9);
        assertEquals(-150.25, v[7] / 10000.0 - 360, 1e-9);
        // Letters are stored as offsets from 'A': Y, F and T are 24, 5 and 19.
        assertEquals("YFT", "" + (char) ('A' + v[8]) + (char) ('A' + v[9]) + (char) ('A' + v[10]));
        assertEquals(1200, v[11]);
    }

    @Test
    public void aSpeciesLineWithoutAUnitIsSkippedAndTheOthersArePacked() throws Exception {
        File processing = write("species.txt", "<version>1</version>\n<binary>true</binary>\n"
                + "<catch type=binary_species>species,3,0,1,10,1,0,0</catch>\n<template><catch></template>\n");
        FormProcessor processor = new FormProcessor(RuntimeEnvironment.getApplication(), processing);
        String instance = String.format(INSTANCE, "0").replace("<species>YFT</species>",
                "<species>Yellowfin (YFT), 12, kg\nSkipjack</species>");

        // count 1 | unit flag 1 | quantity 12 in 10 bits | size flag 0
        assertEquals("001" + "1" + "0000001100" + "0", processor.processBinaryForm(write("s.xml", instance)).substring(0, 15));
    }

    @Test
    public void valueOutsideEveryRangeGivesNone() throws Exception {
        File processing = write("range.txt", "<version>1</version>\n<binary>false</binary>\n"
                + "<size type=range>catch_kg\n0,999,SMALL\n1000,50000,LARGE</size>\n<template>Catch <size></template>\n");
        FormProcessor processor = new FormProcessor(RuntimeEnvironment.getApplication(), processing);

        // 1200 falls in the 1000 to 50000 range, so the template gives LARGE.
        assertEquals("Catch LARGE", processor.processMainTemplate(write("in.xml", String.format(INSTANCE, "1200"))));
        // 60000 is above every range, so NONE is used.
        assertEquals("Catch NONE", processor.processMainTemplate(write("out.xml", String.format(INSTANCE, "60000"))));
    }
}
