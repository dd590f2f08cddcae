package com.belvaren.kiosk;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device admin receiver. DeviceOwnerUtil names it to the DevicePolicyManager when the
 * app, as device owner, pins its own Home and Settings activities.
 */
public class DeviceAdminComponents extends DeviceAdminReceiver {

    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminComponents.class);
    }
}
