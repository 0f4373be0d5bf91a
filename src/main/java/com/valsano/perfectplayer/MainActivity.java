/*
 * Runs the player screen: onCreate fills shared static handles, builds the channel list, clock and
 * message bar, and starts the first playlist load. A load reads the configured source on a
 * background thread with parseM3u. It then hands the new channel list to the UI thread, where
 * reloadGroups rebuilds two parallel lists, the Channel rows and the adapter labels; a list click
 * uses them to start the VideoView. The settings fragment is added over the content and calls back
 * through PlayerCallback to refresh the clock, groups, playlist or message bar, and through public
 * methods for permissions, restore and purchase. Each message hides itself after a delay through
 * one shared Runnable.
 */
package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.StoreBilling;
import com.valsano.perfectplayer.settings.SettingsBackup;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.util.ThemeHelper;
import com.valsano.pp.R;

/**
 * The player: a channel list from the M3U playlist of the IPTV data server setting, a video view,
 * a clock, and the settings screen opened over them.
 */
public class MainActivity extends Activity implements PlayerCallback {
    /**
     * Static handles read by the settings, theme and backup classes; onCreate sets them, and they
     * point at the new instance whenever the activity is recreated.
     */
    public static Context appContext;
    public static MainActivity mainActivity;
    /**
     * Becomes true once onCreate has finished its first setup; nothing here sets it back to false.
     */
    public static boolean initialized = false;
    /**
     * Taken from StoreBilling at creation and set again by startPurchase when the paid check
     * succeeds.
     */
    public static boolean fullVersion = false;
    public static SharedPreferences prefs;

    /**
     * Captures the quoted value after group-title=, so group-title="News" yields News; an empty
     * pair of quotes yields an empty group.
     */
    private static final Pattern GROUP_TITLE = Pattern.compile("group-title=\"([^\"]*)\"");
    // Clock gravities, in the order of the clock positions array.
    private static final int[] CLOCK_GRAVITIES = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};

    /**
     * One playlist entry.
     */
    public static class Channel {
        /**
         * An empty string when the entry has no group-title attribute or no #EXTINF line at all.
         */
        public final String group;
        public final String name;
        public final String url;

        Channel(String group, String name, String url) {
            this.group = group;
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Replaced as a whole by each finished load, always on the UI thread, and read by
     * reloadGroups.
     */
    private List<Channel> channels = new ArrayList<>();
    // The channel of each shown row, null for a group's folder row.
    private final List<Channel> rows = new ArrayList<>();
    /**
     * Holds the row labels at the same indexes as rows; reloadGroups and addRows always fill both
     * together, which is what lets a click position index rows.
     */
    private ArrayAdapter<String> adapter;
    private VideoView videoView;
    private TextClock clock;
    private TextView message;
    private SettingsFragment settings;

    /**
     * Kept as one instance so showMessage can cancel the pending hide through removeCallbacks
     * before posting a new one.
     */
    private final Runnable hideMessage = new Runnable() {
        @Override
        public void run() {
            message.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        mainActivity = this;
        // With false, defaults are applied only on the first run, so stored user values survive
        // later starts.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; startPurchase updates it later if the paid check succeeds.
        fullVersion = StoreBilling.isPaid();

        // The views must exist before ThemeHelper.apply and onSettingsChanged below look them up.
        setContentView(R.layout.main);
        videoView = findViewById(R.id.video);
        clock = findViewById(R.id.clock);
        message = findViewById(R.id.message);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView channelList = findViewById(R.id.channels);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A folder row holds null in rows, so clicking it does nothing.
                Channel channel = rows.get(position);
                if (channel != null) {
                    videoView.setVideoURI(Uri.parse(channel.url));
                    videoView.start();
                }
            }
        });
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        // Needs prefs and mainActivity, both set above, and the channel list view from the layout.
        ThemeHelper.apply();
        // Passing false and true applies clock visibility, size and position without rebuilding
        // the channel rows.
        onSettingsChanged(false, true);
        // Starts the first load; the list stays empty until the background thread posts its
        // result.
        reloadPlaylist(false, false, false, false);
        initialized = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the same settings screen as the settings button.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the settings screen first.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    private void openSettings() {
        // A second open while the screen is shown adds no duplicate fragment.
        if (settings != null && settings.isAdded()) {
            return;
        }
        settings = new SettingsFragment();
        settings.setListener(this);
        // Added over the whole content view and put on the back stack, so Back pops it before
        // leaving the activity.
        getFragmentManager().beginTransaction().add(android.R.id.content, settings).addToBackStack(null).commit();
    }

    /**
     * True when the storage permission is granted, else it is requested.
     */
    public boolean canPickDirectory() {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The caller gets false at once without waiting for the answer, so the click that asked
        // opens no picker and must be repeated after the grant.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    public boolean canRestoreSettings() {
        return canPickDirectory();
    }

    /**
     * A null path resets every setting to its default, else the backup file is restored. Then the
     * activity restarts so that every setting is read again.
     */
    public void applyBackup(String path) {
        if (path == null) {
            // The clear is committed before the defaults are written again.
            prefs.edit().clear().commit();
            // true makes the defaults be written again even though they were applied before.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        } else if (!new SettingsBackup().restore(path)) {
            Toast.makeText(this, R.string.text_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        // Settings are popped first so the recreated activity does not bring the fragment back;
        // recreate then builds a new instance that reads every setting again.
        getFragmentManager().popBackStackImmediate();
        recreate();
    }

    public void startPurchase() {
        // Only the paid state is checked here; no purchase flow is started.
        if (StoreBilling.isPaid()) {
            fullVersion = true;
            if (settings != null) {
                // Lets the open settings screen refresh its entries to the new purchased state.
                settings.updatePurchasedState();
            }
        } else {
            Toast.makeText(this, R.string.text_purchase_not_completed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isReady() {
        // True only while the video is playing, not while a stream is still opening.
        return videoView.isPlaying();
    }

    @Override
    public boolean isActive() {
        // False once the activity is finishing or destroyed.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onSettingsChanged(boolean perfectRemoteChanged, boolean clockChanged) {
        // Visibility is applied on every call, while size and position change only when
        // clockChanged is set.
        clock.setVisibility(prefs.getBoolean("pref_key_show_clock", true) ? View.VISIBLE : View.GONE);
        if (clockChanged) {
            // The font size is stored as a string such as "24" and is parsed as sp.
            clock.setTextSize(Float.parseFloat(prefs.getString("pref_key_clock_font_size", "24")));
            // The position's index in the clock positions array picks the gravity; an unset or
            // unknown value gives -1, clamped to 0, which is top left.
            int position = Arrays.asList(getResources().getStringArray(R.array.clock_positions)).indexOf(prefs.getString("pref_key_clock_position", null));
            ((FrameLayout.LayoutParams) clock.getLayoutParams()).gravity = CLOCK_GRAVITIES[Math.max(position, 0)];
            // requestLayout makes the new gravity take effect.
            clock.requestLayout();
        }
        if (perfectRemoteChanged) {
            // Rebuilds the rows from the loaded channels without reading the playlist again.
            reloadGroups();
        }
    }

    /**
     * Loads the playlist off the main thread, then shows it; a load error is shown as a message.
     */
    @Override
    public void reloadPlaylist(boolean showProgress, boolean useCache, boolean forceReload, boolean autoPlay) {
        // Read on the UI thread before the thread starts, so a later settings change does not
        // affect this load.
        final String source = prefs.getString("pref_key_iptv_data_server", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Channel> loaded = new ArrayList<>();
                String error = null;
                // An empty source loads nothing and shows no error, so the list is emptied.
                if (source.length() > 0) {
                    // http, https and file URLs, in any letter case, are opened through URL, and
                    // anything else is read as a local file path; try-with-resources closes the
                    // stream on every path.
                    try (InputStream in = source.matches("(?i)(https?|file)://.*") ? new URL(source).openStream() : new FileInputStream(source)) {
                        // Decoded as UTF-8 whatever the source says.
                        loaded = parseM3u(new BufferedReader(new InputStreamReader(in, "UTF-8")));
                    } catch (IOException e) {
                        // toString gives the exception class and its message, which the message
                        // bar shows after the error title.
                        error = e.toString();
                    }
                }
                // Copied into finals so the UI-thread runnable can capture them; after a failure
                // loaded is still the empty list, so no channels are kept.
                final List<Channel> result = loaded;
                final String failure = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // channels is assigned only on the UI thread, so reloadGroups never sees a
                        // list that is still being built.
                        channels = result;
                        reloadGroups();
                        if (failure != null) {
                            // The error stays visible for 5000 ms.
                            showMessage(getString(R.string.text_error), failure, 2, 5 * 1000);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads "#EXTINF:... group-title="G",Name" lines, each followed by its stream URL. A URL with
     * no #EXTINF before it is a channel named by its URL.
     */
    public static List<Channel> parseM3u(BufferedReader reader) throws IOException {
        List<Channel> result = new ArrayList<>();
        String info = null;
        // Reads to the end of the stream; trimming each line first lets indented lines and CRLF
        // line endings match.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            // Only the latest #EXTINF counts; a second one before a URL replaces the first.
            if (line.startsWith("#EXTINF")) {
                info = line;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                if (info == null) {
                    result.add(new Channel("", line, line));
                } else {
                    Matcher group = GROUP_TITLE.matcher(info);
                    // The name follows the first comma after the attributes.
                    String name = info.substring(info.indexOf(',', Math.max(info.lastIndexOf('"'), 0)) + 1).trim();
                    result.add(new Channel(group.find() ? group.group(1) : "", name, line));
                }
                // Cleared so a later URL without its own #EXTINF is not given this one's info.
                info = null;
            }
        }
        return result;
    }

    /**
     * Shows the loaded channels; with groups as folders, each group's folder row comes before its channels.
     */
    @Override
    public void reloadGroups() {
        // rows and the adapter are cleared together so their indexes stay matched.
        rows.clear();
        adapter.clear();
        if (prefs.getBoolean("pref_key_show_channels_groups_as_folders", false)) {
            // LinkedHashMap keeps groups in first-seen order and each group's channels in file
            // order, so News One, Sport Two, News Three gives [News], One, Three, [Sport], Two.
            Map<String, List<Channel>> groups = new LinkedHashMap<>();
            for (Channel channel : channels) {
                if (!groups.containsKey(channel.group)) {
                    groups.put(channel.group, new ArrayList<Channel>());
                }
                groups.get(channel.group).add(channel);
            }
            for (Map.Entry<String, List<Channel>> group : groups.entrySet()) {
                // Channels with an empty group get no folder row and are listed where that group
                // was first seen.
                if (group.getKey().length() > 0) {
                    rows.add(null);
                    adapter.add("[" + group.getKey() + "]");
                }
                addRows(group.getValue());
            }
        } else {
            addRows(channels);
        }
    }

    private void addRows(List<Channel> list) {
        for (Channel channel : list) {
            rows.add(channel);
            adapter.add(channel.name);
        }
    }

    @Override
    public void showMessage(String title, String text, int type, int durationMs) {
        // Shown as title, colon and text, for example the error title followed by the exception
        // text.
        message.setText(title + ": " + text);
        message.setVisibility(View.VISIBLE);
        // Cancels the earlier pending hide, so a new message gets its full duration instead of
        // vanishing with the old one.
        message.removeCallbacks(hideMessage);
        message.postDelayed(hideMessage, durationMs);
    }
}
