/*
 * Adds a folder-named setter to FilePathPreference; setDirectory runs the same listener check,
 * persist and summary update as setPath.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;

/**
 * A folder chosen in the file picker, shown as the summary.
 */
public class DirectoryPreference extends FilePathPreference {
    public DirectoryPreference(Context context) {
        super(context);
    }

    public void setDirectory(String directory) {
        setPath(directory);
    }
}
