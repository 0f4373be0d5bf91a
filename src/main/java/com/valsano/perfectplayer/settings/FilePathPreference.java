/*
 * A plain preference whose value is a path string set from code and stored under its key.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.Preference;

/**
 * A path chosen in the file picker, shown as the summary.
 */
public class FilePathPreference extends Preference {
    public FilePathPreference(Context context) {
        super(context);
    }

    public void setPath(String path) {
        // When a listener returns false, both the stored value and the summary stay unchanged.
        if (callChangeListener(path)) {
            persistString(path);
            setSummary(path);
        }
    }
}
