/*
 * Inserts one fix into LocationContentProvider at the vessel_location path and reads it back
 * through query.
 */
package com.belvaren.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationContentProviderTest {

    @Test
    public void insertedFixIsReadBack() {
        // setupContentProvider creates the provider and registers it under its authority, so
        // insert and query run against a fresh store.
        LocationContentProvider provider = Robolectric.setupContentProvider(
                LocationContentProvider.class, LocationContentProvider.AUTHORITY);
        // The same path is used for insert and query, so the query sees the new row.
        Uri uri = Uri.parse("content://" + LocationContentProvider.AUTHORITY + "/vessel_location");
        ContentValues values = new ContentValues();
        values.put("latitude", 12.5);
        values.put("longitude", -45.25);
        Uri row = provider.insert(uri, values);
        assertNotNull(row);
        Cursor c = provider.query(uri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The tolerance of 0.0001 allows for floating-point storage of the longitude.
        assertEquals(-45.25, c.getDouble(c.getColumnIndexOrThrow("longitude")), 0.0001);
    }
}
