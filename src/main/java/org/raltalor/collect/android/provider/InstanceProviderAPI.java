package org.raltalor.collect.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the instances table served by InstanceProvider: one row per filled (or partly
 * filled) form saved under Collect.INSTANCES_PATH.
 */
public final class InstanceProviderAPI {
    public static final String AUTHORITY = "org.raltalor.collect.android.provider.odk.instances";

    public static final String STATUS_INCOMPLETE = "incomplete";
    public static final String STATUS_COMPLETE = "complete";

    private InstanceProviderAPI() {
    }

    public static final class InstanceColumns implements BaseColumns {
        private InstanceColumns() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.raltalor.instance";

        public static final String DISPLAY_NAME = "displayName";
    }
}
