/*
 * Shows the player's settings screen from an XML preference resource, keeps each preference's
 * summary in step with its stored value, and switches some entries off while the player is active
 * or when the full version is not unlocked. onCreate inflates the screen and wires every entry.
 * From onResume to onPause the fragment listens for stored changes and records in flags what the
 * player must redo. onDetach hands those flags to the PlayerCallback set through setListener,
 * which must be set before onCreate for the active-player checks to apply. The directory and file
 * picker buttons all share one request code, and onActivityResult routes the result back by the
 * picker's "caller" extra.
 */
package com.valsano.perfectplayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerCallback;
import com.valsano.perfectplayer.PinState;
import com.valsano.perfectplayer.ThemeIndex;
import com.valsano.perfectplayer.log.LogUtils;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.FileUtils;
import com.valsano.perfectplayer.util.ThemeHelper;
import com.valsano.pp.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Change flags for one visit to the screen. onCreate clears them, onSharedPreferenceChanged
     * sets them, and onDetach reads them to choose a playlist reload, a groups reload, a restart
     * notice, or the two values passed to onSettingsChanged.
     */
    private boolean playlistChanged = false;
    private boolean reloadRequired = false;
    private boolean restartNeeded = false;
    private boolean groupsChanged = false;
    private boolean perfectRemoteChanged = false;
    private boolean clockChanged = false;


    /**
     * Set through setListener. onCreate asks isReady() to decide whether to lock preferences, and
     * onDetach reports changes only when isActive() is true; if it is null, nothing is locked or
     * reported.
     */
    private PlayerCallback listener = null; // callback



    /**
     * Shows the stored server text as the summary, or the generic summary string when the text is
     * null or empty. While the player is active, the server can't be edited.
     */
    private void updateIptvServerPref(boolean isPlayerActive) {
        final EditTextPreference iptvServerPref = (EditTextPreference) findPreference("pref_key_iptv_data_server");
        iptvServerPref.setSummary(iptvServerPref.getText()!=null&&iptvServerPref.getText().length()>0 ? iptvServerPref.getText() : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
        if (isPlayerActive) {
            iptvServerPref.setEnabled(false);
        }
    }

    /**
     * The summary comes from getPath(). The folder button opens the picker only when the player is
     * idle; while it is active, the whole preference is disabled and no click handler is attached.
     */
    private void setupLogosDirPref(boolean isPlayerActive) {
        final EditTextAndButtonPreference logosPref = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
        logosPref.setSummary(logosPref.getPath());
        if (isPlayerActive) {
            logosPref.setEnabled(false);
        } else {
            logosPref.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When canPickDirectory() returns false, the picker is not opened.
                    if (!MainActivity.mainActivity.canPickDirectory()) {
                        return;
                    }
                    Intent fileExploreIntent = new Intent(getActivity(), FilePicker.class);
                    String startPath = logosPref.getEditText().getText().toString();
                    // Only a non-empty typed path is passed as the start folder, so an empty field
                    // lets the picker choose its own start.
                    if (startPath.length() > 0) {
                        fileExploreIntent.putExtra("startDir", startPath);
                    }
                    fileExploreIntent.putExtra("selectDir", true);
                    // The preference key travels through the picker and back, so onActivityResult
                    // can find this preference again and write the chosen folder into its edit
                    // field.
                    fileExploreIntent.putExtra("caller", logosPref.getKey());

                    startActivityForResult(fileExploreIntent, 23522432);
                }
            });
        }
        logosPref.getButton().setImageResource(R.drawable.ic_folder2);
    }

    /**
     * Must run before any findPreference call in onCreate, because every lookup relies on the
     * inflated preference tree.
     */
    private void addPreferencesFromXml() {
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Relabels the transparency entries so the one matching the current theme's index is marked as
     * the default. Example: with a theme index of 2 and three entries, the labels become "1", "2
     * (default)" and "3". With updateValue true (after a theme change), the stored value is also
     * reset to that index. Disabled unless the full version is unlocked.
     */
    private void setupTransparencyPref(boolean updateValue) {
        int currentTheme = ThemeIndex.indexOf(((ListPreference) findPreference("pref_key_theme")).getValue());
        ListPreference backgroundTransparencyPref = (ListPreference) findPreference("pref_key_transparency");
        CharSequence[] values = backgroundTransparencyPref.getEntries();
        for (int i = 0; i < values.length; i++) {
            // Entry labels are 1-based while the array is 0-based, so entry i stands for value i +
            // 1.
            int val = i + 1; // index starts from 1
            if (val == currentTheme) {
                values[i] = val + " (" + MainActivity.appContext.getString(R.string.text_default).toLowerCase() + ")";
            } else {
                values[i] = Integer.toString(val);
            }
        }
        if (updateValue) {
            backgroundTransparencyPref.setValue(Integer.toString(currentTheme));
        }
        backgroundTransparencyPref.setSummary(backgroundTransparencyPref.getEntry());
        // Also locked in the free version.
        backgroundTransparencyPref.setEnabled(MainActivity.fullVersion);
    }

    private void updateUdpxyPref() {
        UDPXYPreference udpxyPref = (UDPXYPreference) findPreference("pref_key_udpxy_server");
        String udpxyServer = udpxyPref.getServer();
        udpxyPref.setSummary(TextUtils.isEmpty(udpxyServer) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : udpxyServer);
    }

    private void setupAdvancedPrefs(boolean isPlayerActive) {
        new AdvancedPrefsBuilder(this, getPreferenceScreen(), isPlayerActive).build();
    }

    private void updateLanguagePref() {
        ListPreference languagePref = (ListPreference) findPreference("pref_key_language");
        languagePref.setSummary(languagePref.getEntry());
    }

    private void setupPlaybackPrefs(boolean isPlayerActive) {
        new PlaybackPrefsBuilder(this, getPreferenceScreen(), isPlayerActive).build();
    }

    private void updateThemePref() {
        ListPreference themePref = (ListPreference) findPreference("pref_key_theme");
        themePref.setSummary(themePref.getEntry());
    }

    /**
     * Both clock options only make sense while the clock is shown, so they are enabled or disabled
     * together from the show-clock checkbox state.
     */
    private void updateClockPrefs(boolean active) {
        ListPreference clockSizePref = (ListPreference) findPreference("pref_key_clock_font_size");
        clockSizePref.setSummary(clockSizePref.getEntry());
        clockSizePref.setEnabled(active);

        ListPreference clockPositionPref = (ListPreference) findPreference("pref_key_clock_position");
        clockPositionPref.setSummary(clockPositionPref.getEntry());
        clockPositionPref.setEnabled(active);
    }

    private void updateFontSizePref() {
        ListPreference fontSizePref = (ListPreference) findPreference("pref_key_font_size");
        fontSizePref.setSummary(fontSizePref.getEntry());
    }

    /**
     * Rebuilds each label from its stored value plus the localized seconds word, so a value of "5"
     * is shown as "5" followed by that word. Only enabled in the full version.
     */
    private void updateInfoBarTimeoutPref() {
        ListPreference infoBarTimeout = (ListPreference) findPreference("pref_key_info_bar_timeout");
        CharSequence[] titles = infoBarTimeout.getEntries();
        CharSequence[] values = infoBarTimeout.getEntryValues();
        // Assumes the entries and entry values arrays have the same length.
        for (int i = 0; i < titles.length; i++) {
            titles[i] = values[i] + " " + getString(R.string.text_sec);
        }
        infoBarTimeout.setSummary(infoBarTimeout.getEntry());
        infoBarTimeout.setEnabled(MainActivity.fullVersion);
    }


    private void refreshClockPrefs() {
        CheckBoxPreference showClockPref = (CheckBoxPreference) findPreference("pref_key_show_clock");
        updateClockPrefs(showClockPref.isChecked());
    }

    private void updateDecoderPref() {
        ListPreference decoderPref = (ListPreference) findPreference("pref_key_decoder");
        decoderPref.setSummary(decoderPref.getEntry());
    }

    private void updateBufferTypePref() {
        ListPreference bufferTypePref = (ListPreference) findPreference("pref_key_buffer_type");
        bufferTypePref.setSummary(bufferTypePref.getEntry());
    }

    private void updateUserAgentPref() {
        EditTextPreference userAgentPref = (EditTextPreference) findPreference("pref_key_user_agent");
        userAgentPref.setSummary(userAgentPref.getText());
    }

    private void updatePlayLastChannelPref() {
        CheckBoxPreference startPlayback = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
        startPlayback.setEnabled(MainActivity.fullVersion);
    }

    /**
     * This option is only enabled on API 23 (M) and later.
     */
    private void updateAfrPref() {
        CheckBoxPreference afrPref = (CheckBoxPreference) findPreference("pref_key_afr");
        afrPref.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Called from onCreate only when the player is active, so these five mode switches can't be
     * toggled during playback.
     */
    private void disableManagementPrefs() {
        CheckBoxPreference preference;

        preference = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
        preference.setEnabled(false);

        preference = (CheckBoxPreference) findPreference("pref_key_download_supposed_logos");
        preference.setEnabled(false);

        preference = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
        preference.setEnabled(false);

        preference = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
        preference.setEnabled(false);

        preference = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
        preference.setEnabled(false);
    }

    /**
     * Opens the picker in folder mode. The chosen folder comes back through onActivityResult,
     * which saves the backup there and shows a success or failure toast.
     */
    private void setupBackupPref() {
        Preference backupPref = findPreference("pref_key_backup_settings");
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled even when the picker is not opened.
                if (!MainActivity.mainActivity.canPickDirectory()) {
                    return true;
                }
                Intent fileExploreIntent = new Intent(getActivity(), FilePicker.class);
                fileExploreIntent.putExtra("selectDir", true);
                fileExploreIntent.putExtra("caller", "pref_key_backup_settings");

                startActivityForResult(fileExploreIntent, 23522432);
                return true;
            }
        });
    }

    /**
     * Opens the picker in file mode, filtered to the ".ppbck" extension. onActivityResult passes
     * the chosen file path to applyBackup.
     */
    private void setupRestorePref() {
        Preference restorePref = findPreference("pref_key_restore_settings");
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!MainActivity.mainActivity.canRestoreSettings()) {
                    return true;
                }
                Intent fileExploreIntent = new Intent(getActivity(), FilePicker.class);
                fileExploreIntent.putExtra("selectDir", false);
                fileExploreIntent.putExtra("filterExt", ".ppbck");
                fileExploreIntent.putExtra("caller", "pref_key_restore_settings");

                startActivityForResult(fileExploreIntent, 23522432);
                return true;
            }
        });
    }

    /**
     * Asks for confirmation first. Yes calls applyBackup(null), the same call restore uses but
     * with no file. No only closes the dialog.
     */
    private void setupResetPref() {
        Preference resetPref = findPreference("pref_key_reset_to_defaults");
        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity().getWindow().getContext());
                confirmDialog.setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults))
                        .setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(MainActivity.appContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.mainActivity.applyBackup(null);
                            }
                        })
                        .setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null)
                        .show();
                return true;
            }
        });
    }

    /**
     * Built in code rather than in XML and added at the end of the screen. In the full version it
     * stays visible but disabled; otherwise a click starts the purchase flow. updatePurchasedState
     * later finds it by its key.
     */
    private void addUnlockPref() {
        Preference fullVersionPref = new Preference(getActivity());
        fullVersionPref.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
        fullVersionPref.setKey("pref_key_unlock_full_version");
        getPreferenceScreen().addPreference(fullVersionPref);
        if (MainActivity.fullVersion) {
            fullVersionPref.setEnabled(false);
        } else {
            fullVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.mainActivity.startPurchase();
                    return true;
                }
            });
        }
    }

    /**
     * Adds a review entry only if no review was ever recorded. The first visit only stores a
     * timestamp. Later visits show the entry once more than two days have passed since that
     * timestamp.
     */
    private void addReviewPref() {
        if (MainActivity.prefs.getLong("pref_key_last_app_reviewed", 0) == 0) {
            long firstShown = MainActivity.prefs.getLong("pref_key_first_settings_showed", 0);
            long now = System.currentTimeMillis();
            if (firstShown == 0) {
                //  Just store current timestamp
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putLong("pref_key_first_settings_showed", now);
                editor.apply();
            } else {
                //  Ask 2 days after first run
                if (now > firstShown + 1000 * 60 * 60 * 24 * 2) {
                    //  Show rating preference
                    final Preference reviewPref = new Preference(getActivity());
                    reviewPref.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
                    getPreferenceScreen().addPreference(reviewPref);
                    reviewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final String appPackageName = MainActivity.mainActivity.getPackageName();
                            // Tries the store app's market: scheme first. If no activity handles
                            // it, the same package page is opened as a web URL instead.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            // Recording the time means addReviewPref never adds this entry again.
                            reviewPref.setEnabled(false);
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();
                            editor.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
                            editor.apply();
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies a completed purchase to a screen that is already open. The null checks cover a
     * screen on which these entries were never added.
     */
    public void updatePurchasedState() {
        Preference unlockPref = findPreference("pref_key_unlock_full_version");
        if (unlockPref != null) {
            unlockPref.setEnabled(false);
        }
        Preference startPlayback = findPreference("pref_key_play_last_channel_at_startup");
        if (startPlayback != null) {
            startPlayback.setEnabled(true);
        }
    }


    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    /**
     * Package-private so other code in this package can request the playlist reload that onDetach
     * performs.
     */
    void markPlaylistChanged() {
        playlistChanged = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every picker launch in this fragment uses this request code, so the "caller" extra, not
        // the code, tells which preference asked.
        if (requestCode == 23522432) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                String chosenDir = (String) bundle.get("chosenDir");
                String caller = (String) bundle.get("caller");
                Preference pref = findPreference(caller);
                // Path-holding preferences are matched by type and receive the chosen path
                // directly. Backup and restore are plain click preferences, so they are matched by
                // key in the branches below.
                if (pref instanceof EditTextAndButtonPreference) {
                    ((EditTextAndButtonPreference) pref).getEditText().setText(chosenDir);
                } else if (pref instanceof DirectoryPreference) {
                    ((DirectoryPreference) pref).setDirectory(chosenDir);
                } else if (pref instanceof FilePathPreference) {
                    ((FilePathPreference) pref).setPath(chosenDir);
                } else if ("pref_key_backup_settings".equals(caller)) {
                    boolean backupResult = new SettingsBackup().save(chosenDir);
                    Toast.makeText(MainActivity.appContext, backupResult ? R.string.text_success : R.string.text_failure, Toast.LENGTH_SHORT).show();
                } else if ("pref_key_restore_settings".equals(caller)) {
                    MainActivity.mainActivity.applyBackup(chosenDir);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the main activity is missing or not initialized, the fragment removes itself and
        // returns before any preference is inflated or wired.
        if (MainActivity.appContext == null || MainActivity.mainActivity == null || !MainActivity.initialized) {
            // Main activity not ready, close settings
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        // Resetting here makes sure a recreated fragment does not carry flags over from an earlier
        // visit.
        playlistChanged = false;
        reloadRequired = false;
        restartNeeded = false;
        groupsChanged = false;
        perfectRemoteChanged = false;
        clockChanged = false;

        // Worked out once and passed to every setup step, so the player state is read only when
        // the screen opens.
        final boolean isPlayerActive = listener != null && listener.isReady();

        addPreferencesFromXml();
        updateIptvServerPref(isPlayerActive);
        setupLogosDirPref(isPlayerActive);
        updateUdpxyPref();
        updateLanguagePref();
        updateThemePref();
        updateFontSizePref();
        setupTransparencyPref(false);
        updateInfoBarTimeoutPref();
        // Reads the show-clock checkbox so the clock size and position entries start out enabled
        // or disabled to match it.
        refreshClockPrefs();
        updateDecoderPref();
        updateBufferTypePref();
        updateUserAgentPref();
        updatePlayLastChannelPref();
        updateAfrPref();
        if (isPlayerActive) {
            disableManagementPrefs();
        }
        setupBackupPref();
        setupRestorePref();
        setupResetPref();
        // Unlock is added before review, so when both exist, review appears last on the screen.
        addUnlockPref();
        addReviewPref();

        // These two builders get this fragment and the preference screen, and run after everything
        // above has been inflated and wired.
        setupAdvancedPrefs(isPlayerActive);
        setupPlaybackPrefs(isPlayerActive);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Changes are reported only to a listener that is still active. A playlist reload takes
        // precedence: when playlistChanged is set, reloadGroups is skipped even if groupsChanged
        // is also set, and reloadRequired is passed into that reload.
        if (listener != null && listener.isActive()) {
            listener.onSettingsChanged(perfectRemoteChanged, clockChanged);
            if (playlistChanged) {
                listener.reloadPlaylist(true, false, reloadRequired, false);
            } else if (groupsChanged) {
                listener.reloadGroups();
            }
            if (restartNeeded) {
                listener.showMessage(MainActivity.appContext.getString(R.string.text_info), MainActivity.appContext.getString(R.string.text_need_restart), 1, 5 * 1000);
            }
        }
    }


    @Override
    public void onPause() {
        // The listener is only registered while the fragment is resumed, so stored changes made
        // while it is paused are not seen and set no flags.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Returns early on a null key, because the switch on a String below would throw on null.
        if (key == null) {
            return;
        }
        Preference pref;
        ListPreference listPref;
        CheckBoxPreference checkPref;

        switch (key) {
            case "pref_key_iptv_data_server":
                pref = findPreference(key);
                EditTextPreference edtServer = (EditTextPreference) pref;
                // Strips newlines and tabs, then trims. If that changes the text, setText stores
                // it again, which brings the change back here once with the already-clean value
                // and sets playlistChanged again.
                String iptvServer = edtServer.getText() != null ? edtServer.getText().replaceAll("[\n\t]", "").trim() : null;
                edtServer.setText(iptvServer);
                pref.setSummary(iptvServer != null && iptvServer.length() > 0 ? iptvServer : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
                playlistChanged = true;
                break;

            case "pref_key_logos_dir":
                pref = findPreference(key);
                EditTextAndButtonPreference edtPref = (EditTextAndButtonPreference) pref;
                String value = edtPref.getPath() != null ? edtPref.getPath().replaceAll("[\n\t]", "").trim() : null;
                edtPref.setPath(value);
                edtPref.setSummary(value);
                // canPickDirectory is called here only for its side effects; its result is not
                // used.
                if (FileUtils.isValidPath(value)) {
                    MainActivity.mainActivity.canPickDirectory();
                }
                playlistChanged = true;
                break;

            case "pref_key_udpxy_server":
                UDPXYPreference udpxyPref = (UDPXYPreference) findPreference(key);
                String udpxyServer = udpxyPref.getServer();
                udpxyPref.setSummary(TextUtils.isEmpty(udpxyServer) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : udpxyServer);
                break;

            case "pref_key_user_agent":
                pref = findPreference(key);
                edtServer = (EditTextPreference) pref;
                String userAgent = edtServer.getText() != null ? edtServer.getText().replaceAll("[\n\t]", "").trim() : null;
                edtServer.setText(userAgent);
                pref.setSummary(userAgent);
                break;

            // The clock keys set clockChanged and then fall through into the info-bar case and the
            // shared summary refresh. The info-bar key also calls LogUtils.info() before the
            // refresh. The decoder and buffer keys only refresh their summary.
            case "pref_key_clock_font_size":
            case "pref_key_clock_position":
                clockChanged = true;
                // fall through
            case "pref_key_info_bar_timeout":
                LogUtils.info();
                // fall through
            case "pref_key_decoder":
            case "pref_key_buffer_type":
                listPref = (ListPreference) findPreference(key);
                if (listPref != null) {
                    listPref.setSummary(listPref.getEntry());
                }
                break;

            // A theme change applies the theme, then rebuilds the transparency labels and resets
            // its value to the new default. That change to transparency comes back here under its
            // own key. The theme case then falls through to update its own summary and ask for a
            // restart.
            case "pref_key_theme":
                ThemeHelper.apply();
                setupTransparencyPref(true);
                // fall through
            case "pref_key_language":
            case "pref_key_font_size":
            case "pref_key_transparency":
            case "pref_key_config":
                listPref = (ListPreference) findPreference(key);
                if (listPref != null) {
                    listPref.setSummary(listPref.getEntry());
                }
                restartNeeded = true;
                break;

            case "pref_key_download_supposed_logos":
                playlistChanged = true;
                break;

            // The four mode switches exclude each other: checking one unchecks the other three.
            // Unchecking a box stores the new value, which triggers this method for that key. So
            // checking, say, logos-assign mode while EPG-assign mode was on also reaches the EPG
            // branch below with it unchecked, and that sets playlistChanged.
            case "pref_key_epgs_assign_mode":
                checkPref = (CheckBoxPreference) findPreference(key);
                if (checkPref.isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                    groupsChanged = true;
                } else {
                    playlistChanged = true;
                }
                break;

            case "pref_key_logos_assign_mode":
                groupsChanged = true;
                checkPref = (CheckBoxPreference) findPreference(key);
                if (checkPref.isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                }
                break;

            case "pref_key_groups_management_mode":
                groupsChanged = true;
                checkPref = (CheckBoxPreference) findPreference(key);
                if (checkPref.isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                }
                break;

            case "pref_key_channels_management_mode":
                groupsChanged = true;
                checkPref = (CheckBoxPreference) findPreference(key);
                if (checkPref.isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                }
                break;

            case "pref_key_pin":
                // Setting PinState.pinTime to 0 clears the stored PIN time whenever the PIN
                // preference changes.
                PinState.pinTime = 0;
                break;

            case "pref_key_show_clock":
                CheckBoxPreference showClockPref = (CheckBoxPreference) findPreference(key);
                updateClockPrefs(showClockPref.isChecked());
                break;

            case "pref_key_enable_perfect_remote":
            case "pref_key_show_channels_groups_as_folders":
                perfectRemoteChanged = true;
                break;

            // These keys are known here but need no summary update or flag; the value is read
            // elsewhere.
            case "pref_key_change_system_volume":
            case "pref_key_change_volume_by_left_right_keys":
            case "pref_key_play_last_channel_at_startup":
            case "pref_key_afr":
            case "pref_key_autostart_at_bootup":
            case "pref_key_backup_settings":
            case "pref_key_restore_settings":
            case "pref_key_reset_to_defaults":
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        View v = getView();
        if (v != null) {
            // Gives the settings list focus as soon as it is shown.
            v.requestFocus();
        }
    }

}
