/*
 * Supplies a fixed set of device and user properties to JavaRosa through IPropertyManager. The
 * constructor fills a map once: a device id built from a random UUID, plus the username and email
 * read from default shared preferences when present, each stored under a plain key and a "uri:"
 * key. getSingularProperty reads that map case-insensitively, while the other interface methods
 * store nothing and return null.
 */
package org.raltalor.collect.android.logic;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.javarosa.core.services.IPropertyManager;
import org.javarosa.core.services.properties.IPropertyRules;

public class PropertyManager implements IPropertyManager {
    private String logTag = "PropertyManager";

    private final static String EMAIL                     = "email";
    private final static String USERNAME                  = "username";
    public final static String  DEVICE_ID_PROPERTY        = "deviceid";
    private final static String PHONE_NUMBER_PROPERTY     = "phonenumber";
    private final static String SUBSCRIBER_ID_PROPERTY    = "subscriberid";
    private final static String SIM_SERIAL_PROPERTY       = "simserial";
    public final static String  OR_EMAIL                  = "uri:" + EMAIL;
    public final static String  OR_USERNAME               = "uri:" + USERNAME;
    public final static String  OR_DEVICE_ID_PROPERTY     = "uri:" + DEVICE_ID_PROPERTY;
    public final static String  OR_PHONE_NUMBER_PROPERTY  = "uri:" + PHONE_NUMBER_PROPERTY;
    public final static String  OR_SUBSCRIBER_ID_PROPERTY = "uri:" + SUBSCRIBER_ID_PROPERTY;
    public final static String  OR_SIM_SERIAL_PROPERTY    = "uri:" + SIM_SERIAL_PROPERTY;




    /**
     * Keys are the lowercase constants above, and values are written only in the constructor, so
     * preference changes made later are not seen by an existing instance.
     */
    private HashMap<String, String> mProperties;
    private Context mContext;

    public PropertyManager(Context context) {
        Log.i(logTag, "calling constructor");

        mContext = context;

        mProperties = new HashMap<String, String>();

        // A new UUID is drawn on every construction, so two PropertyManager instances report
        // different device ids.
        String deviceId = UUID.randomUUID().toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            }
        }

        // The uri form is the same UUID with an "imei:" prefix, so it is the 36-character UUID
        // preceded by five characters.
        String orDeviceId = "imei" + ":" + deviceId;


        //putting in place the collect tags
        mProperties.put(DEVICE_ID_PROPERTY, deviceId);
        mProperties.put(OR_DEVICE_ID_PROPERTY, orDeviceId);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // get the username for the device owner
        String mUsername = sharedPreferences.getString(USERNAME, null);
        // When the preference is unset, both username keys stay absent and lookups for them return
        // null rather than an empty string.
        if (mUsername != null) {
            mProperties.put(USERNAME, mUsername);

            String newURIUsername = "username" + ":" + mUsername;
            mProperties.put(OR_USERNAME, newURIUsername);
        }

        //get the email for the device owner
        String em = sharedPreferences.getString("account", null);
        // Email is read from the "account" preference, not from the EMAIL key. A stored value v
        // yields v under "email" and "mailto:" + v under "uri:email".
        if (em != null) {
            mProperties.put(EMAIL, em);

            String newURIEmail = "mailto:" + em;
            mProperties.put(OR_EMAIL, newURIEmail);
        }
    }

    @Override
    public void addRules(IPropertyRules arg0) {}

    public String getName() {
        return "Property Manager";
    }

    @Override
    public Vector<String> getProperty(String arg0) {
        return null;
    }

    @Override
    public String getSingularProperty(String propertyName) {
        // Lowercasing lets "DeviceID" or "URI:USERNAME" match the stored lowercase keys. Unknown
        // names return null, and a null name throws NullPointerException here.
        String name = propertyName.toLowerCase();
        return mProperties.get(name);
    }

    @Override
    public Vector<IPropertyRules> getRules() {
        return null;
    }

    @Override
    public void setProperty(String arg0, String arg1) {
    }

    @Override
    public void setProperty(String arg0, List<String> arg1) {
    }
}
