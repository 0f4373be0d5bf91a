/*
 * Adds file-path entries to a settings screen. Each entry shows its stored path, is disabled while
 * the player is active, and on a click checks storage permission before starting FilePicker for a
 * result through the fragment. The picker returns the path together with the entry's key as the
 * caller extra. Subclasses override build to add other entries through addPathPref; this build
 * adds the EPG file entry and marks the playlist as changed whenever its value is about to change.
 */
package com.valsano.perfectplayer.settings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.pp.R;

/**
 * Adds the EPG file entry.
 */
public class AdvancedPrefsBuilder {
    /**
     * Protected so subclasses can create preferences with the fragment's activity.
     */
    protected final SettingsFragment fragment;
    private final PreferenceScreen screen;
    /**
     * Read once at construction, so every entry built by this instance reflects the player state
     * at that time.
     */
    private final boolean isPlayerActive;

    public AdvancedPrefsBuilder(SettingsFragment fragment, PreferenceScreen screen, boolean isPlayerActive) {
        this.fragment = fragment;
        this.screen = screen;
        this.isPlayerActive = isPlayerActive;
    }

    public void build() {
        FilePathPreference epgPref = new FilePathPreference(fragment.getActivity());
        addPathPref(epgPref, "pref_key_epg_file", R.string.pref_title_epg_file, ".xml");
        // A file picked while the fragment is paused never reaches onSharedPreferenceChanged.
        epgPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets FilePathPreference.setPath go on to persist the new path and
                // update the summary.
                fragment.markPlaylistChanged();
                return true;
            }
        });
    }

    /**
     * Adds a path entry that shows the stored value, is locked while the player is active, and
     * opens the file picker on a click. A null filterExt picks a folder.
     */
    protected void addPathPref(FilePathPreference pref, final String key, int title, final String filterExt) {
        pref.setKey(key);
        pref.setTitle(title);
        screen.addPreference(pref);
        // Set after addPreference; the summary is empty when nothing is stored yet.
        pref.setSummary(MainActivity.prefs.getString(key, ""));
        pref.setEnabled(!isPlayerActive);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without the permission, canPickDirectory requests it and the click is consumed
                // with no picker, so the user has to click again after granting.
                if (!MainActivity.mainActivity.canPickDirectory()) {
                    return true;
                }
                Intent fileExploreIntent = new Intent(fragment.getActivity(), FilePicker.class);
                // caller lets the returned path be matched to this key; startDir is the current
                // value, which FilePicker climbs up from when it is a file or is gone.
                fileExploreIntent.putExtra("caller", key);
                fileExploreIntent.putExtra("selectDir", filterExt == null);
                fileExploreIntent.putExtra("filterExt", filterExt);
                fileExploreIntent.putExtra("startDir", MainActivity.prefs.getString(key, null));
                // Started on the fragment rather than the activity, so the result is delivered to
                // the fragment's onActivityResult.
                fragment.startActivityForResult(fileExploreIntent, 23522432);
                return true;
            }
        });
    }
}
