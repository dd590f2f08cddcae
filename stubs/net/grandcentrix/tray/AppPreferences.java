// Stand-in for Tray's AppPreferences (net.grandcentrix.tray, not served by any registry): app-wide
// preferences kept as strings in one SharedPreferences file, with the typed getters and put() the app calls.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.WrongTypeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AppPreferences {

    private final SharedPreferences store;

    public AppPreferences(Context context) {
        store = context.getApplicationContext().getSharedPreferences("net.grandcentrix.tray", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = store.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new WrongTypeException("not a boolean: " + key);
        }
        return Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = store.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new WrongTypeException("not an int: " + key);
        }
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    public Collection<TrayItem> getAll() {
        Collection<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            items.add(new TrayItem(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return items;
    }
}
