/*
 * Opens the About screen and compares its two text views with the version name and code from
 * AppConfig.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.belvaren.AppConfig;
import com.belvaren.demo.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionNameAndCode() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The name is shown with a "v" prefix, while the code follows the about_package label and
        // ": ".
        assertEquals("v" + AppConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.txt_about_versionName)).getText().toString());
        assertEquals(about.getString(R.string.about_package) + ": " + AppConfig.VERSION_CODE,
                ((TextView) about.findViewById(R.id.txt_about_package)).getText().toString());
    }
}
