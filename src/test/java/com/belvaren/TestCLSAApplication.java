package com.belvaren;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric: the device's shared storage is mounted before the app starts,
 * as on a tablet. Everything else is the app's own CLSAApplication.
 */
public class TestCLSAApplication extends CLSAApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
