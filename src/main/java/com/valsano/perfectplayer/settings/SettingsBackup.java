/*
 * Saves and restores the default shared preferences through Java serialization of a HashMap copy
 * of getAll. Save names each file by the current time in milliseconds inside the given folder.
 * Restore reads the map back, then clears and rewrites the preferences in a single editor commit.
 */
package com.valsano.perfectplayer.settings;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.valsano.perfectplayer.MainActivity;

/**
 * Writes every stored setting, types kept, to a .ppbck file, and reads such a file back.
 */
public class SettingsBackup {

    public boolean save(String dir) {
        // The name has the form settings_<millis>.ppbck, so two saves in the same millisecond
        // would write to the same file.
        File file = new File(dir, "settings_" + System.currentTimeMillis() + ".ppbck");
        // A missing folder makes FileOutputStream throw an IOException, so save returns false.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // HashMap is Serializable, which writeObject needs; the map type returned by getAll is
            // not declared that way.
            out.writeObject(new HashMap<>(MainActivity.prefs.getAll()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces the stored settings with those of the file; false, with nothing changed, when it can't be read.
     */
    @SuppressWarnings("unchecked")
    public boolean restore(String path) {
        Map<String, Object> values;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            // Bytes that are not a serialized object, such as a text file, fail here with an
            // IOException before the preferences are touched.
            values = (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return false;
        }
        // Within one commit the clear is applied before the puts, so keys missing from the backup
        // end up removed rather than kept.
        SharedPreferences.Editor editor = MainActivity.prefs.edit().clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Boolean and Long values are put back with their own types; every other value goes
            // through putString.
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
}
