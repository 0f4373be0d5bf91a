/*
 * Reuses the path-entry logic of AdvancedPrefsBuilder but replaces its build, so this screen gets
 * only the recordings folder entry and not the EPG entry.
 */
package com.valsano.perfectplayer.settings;

import android.preference.PreferenceScreen;

import com.valsano.pp.R;

/**
 * Adds the recordings folder entry, picked like the EPG file.
 */
public class PlaybackPrefsBuilder extends AdvancedPrefsBuilder {
    public PlaybackPrefsBuilder(SettingsFragment fragment, PreferenceScreen screen, boolean isPlayerActive) {
        super(fragment, screen, isPlayerActive);
    }

    @Override
    public void build() {
        // The null extension makes FilePicker offer folders only.
        addPathPref(new DirectoryPreference(fragment.getActivity()), "pref_key_recordings_dir", R.string.pref_title_recordings_dir, null);
    }
}
