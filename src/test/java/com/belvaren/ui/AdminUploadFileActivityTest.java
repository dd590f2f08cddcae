/*
 * Checks that tapping a file in the admin upload picker starts a service with the send-file
 * action, passes that file's absolute path, and closes the screen.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belvaren.demo.R;
import com.belvaren.ui.fragment.FilePickerFragment;

@RunWith(RobolectricTestRunner.class)
public class AdminUploadFileActivityTest {

    @Test
    public void pickedFileIsHandedToMmForUpload() throws Exception {
        // The file is written before the screen is built so that it is already present when the
        // picker fills its list.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Comm.log");
        FileWriter writer = new FileWriter(log);
        writer.write("link up");
        writer.close();
        AdminUploadFileActivity screen = Robolectric.buildActivity(AdminUploadFileActivity.class).setup().get();
        FilePickerFragment picker = (FilePickerFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("admin_upload_file_picker");
        ListView files = (ListView) picker.getView().findViewById(R.id.list_filepicker);
        int position = 0;
        // Walks the adapter until an item equals the file. If the file is never listed, getItem
        // runs past the end and the test fails with an exception.
        while (!log.equals(files.getAdapter().getItem(position))) {
            position++;
        }

        files.performItemClick(files.getAdapter().getView(position, null, files), position, position);
        shadowOf(Looper.getMainLooper()).idle();

        Intent request;
        do {
            // Other services may be started first. Each call takes one off the queue, and once
            // none remain a null request ends the loop with a NullPointerException.
            request = shadowOf(screen.getApplication()).getNextStartedService();
        } while (!"action_mm_send_file".equals(request.getAction()));
        assertEquals(log.getAbsolutePath(), request.getStringExtra("mm_source_file"));
        assertTrue(screen.isFinishing());
    }
}
