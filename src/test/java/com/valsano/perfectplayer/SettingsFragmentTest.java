/*
 * Robolectric tests that drive the real settings screen over a freshly set-up MainActivity and
 * check what reaches the player: stored preferences, summaries, enabled states, toasts, the
 * message bar and the channel list. Helpers open the screen through the settings button and close
 * it with Back, draining the main looper after each so fragment transactions and posted work run.
 * Picker flows never launch FilePicker; instead the test takes the started intent and feeds a
 * result back as FilePicker would. Playlist loads run on a real background thread, so tests poll
 * with waitFor, and tearDown resets the paid flag so it does not carry into the next test.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBilling;
import com.valsano.perfectplayer.settings.EditTextAndButtonPreference;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.pp.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private SettingsFragment settings;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary folder for each test's playlists and backups.
        dir = Files.createTempDirectory("pp").toFile();
        // setup runs create, start and resume, so MainActivity's statics are set before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StoreBilling.setPaid(false);
    }

    private void idle() {
        // Runs everything queued on the main looper, including committed fragment transactions and
        // runOnUiThread posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        activity.findViewById(R.id.settings).performClick();
        idle();
        // The fragment sits in android.R.id.content, where openSettings adds it.
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void close() {
        // Back pops the settings fragment; the tests below see the player react to changed
        // settings only after this.
        activity.onBackPressed();
        idle();
    }

    private <T extends Preference> T pref(String key) {
        // Unchecked cast whose type comes from the caller's declared type, so a wrong type fails
        // at the assignment with a ClassCastException.
        return (T) settings.findPreference(key);
    }

    private void grantStorage() {
        // Only write permission is granted, the one canPickDirectory checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String message() {
        TextView view = activity.findViewById(R.id.message);
        // Returns null when the message bar is hidden, so tests can assert that it has gone.
        return view.isShown() ? view.getText().toString() : null;
    }

    private ListView channelList() {
        return activity.findViewById(R.id.channels);
    }

    /** Lets the playlist load off the main thread until done. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, idling the looper each time so the
        // load's UI post can run; on timeout it returns quietly and the caller's assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Clicks a picker entry; returns the picked path, sent back to the settings screen. */
    private String pick(String preferenceKey, String chosen) {
        ((Preference) pref(preferenceKey)).performClick(settings.getPreferenceScreen());
        // The click must have started FilePicker for a result, or the class name check fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), request.intent.getComponent().getClassName());
        // Delivers the result as FilePicker would, with the chosen path and the preference key as
        // caller.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("chosenDir", chosen).putExtra("caller", preferenceKey));
        return chosen;
    }

    private File playlist() throws Exception {
        File file = new File(dir, "list.m3u");
        // Three channels in two groups, with News split by Sport, so folder mode shows whether
        // groups are merged in first-seen order.
        Files.writeString(file.toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://localhost/1\n"
                + "#EXTINF:-1 group-title=\"Sport\",Two\nhttp://localhost/2\n#EXTINF:-1 group-title=\"News\",Three\nhttp://localhost/3\n");
        return file;
    }

    @Test
    public void opensWithEverySummaryFilled() {
        open();
        // An empty server value shows a fixed hint string instead of the empty text.
        assertEquals(activity.getString(R.string.pref_general_summary_iptv_data_server), pref("pref_key_iptv_data_server").getSummary());
        assertEquals(activity.getString(R.string.pref_general_summary_udpxy_server), pref("pref_key_udpxy_server").getSummary());
        assertEquals("English", pref("pref_key_language").getSummary());
        assertEquals("Dark", pref("pref_key_theme").getSummary());
        // The default entry is marked in the summary while the entry list itself stays plain.
        assertEquals("1 (default)", pref("pref_key_transparency").getSummary());
        assertEquals("2", ((ListPreference) pref("pref_key_transparency")).getEntries()[1]);
        assertEquals("5 sec", pref("pref_key_info_bar_timeout").getSummary());
        assertEquals("Top right", pref("pref_key_clock_position").getSummary());
        ((ListPreference) pref("pref_key_decoder")).setValue("Software");
        assertEquals("Software", pref("pref_key_decoder").getSummary());
        ((EditTextPreference) pref("pref_key_user_agent")).setText("Agent\t1\n");
        // Tabs and newlines are dropped before the text is shown, so "Agent\t1\n" shows as Agent1.
        assertEquals("Agent1", pref("pref_key_user_agent").getSummary());
        ((EditTextPreference) pref("pref_key_iptv_data_server")).setText("http://localhost/a.m3u|User-Agent=x\n");
        // Only the trailing newline goes; the pipe and the header part stay in the summary.
        assertEquals("http://localhost/a.m3u|User-Agent=x", pref("pref_key_iptv_data_server").getSummary());
    }

    @Test
    public void themeChangeResetsTransparencyAndAsksForRestart() {
        open();
        ((ListPreference) pref("pref_key_transparency")).setValue("4");
        ((ListPreference) pref("pref_key_theme")).setValue("blue");
        // Changing the theme resets transparency to 2 even though 4 was chosen, and the summary
        // marks 2 as the default.
        assertEquals("2", MainActivity.prefs.getString("pref_key_transparency", null));
        assertEquals("2 (default)", pref("pref_key_transparency").getSummary());
        // No restart message appears while settings stay open; it shows only after closing.
        assertNull(message());
        close();
        // The message uses Info as its title, in the title-colon-text form of showMessage.
        assertEquals("Info: " + activity.getString(R.string.text_need_restart), message());
        // After five seconds the posted hide has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(message());
    }

    @Test
    public void showClockEnablesClockEntries() {
        // Unchecking the clock disables its size and position entries, and checking it enables
        // them again.
        open();
        ((CheckBoxPreference) pref("pref_key_show_clock")).setChecked(false);
        assertFalse(pref("pref_key_clock_font_size").isEnabled());
        assertFalse(pref("pref_key_clock_position").isEnabled());
        ((CheckBoxPreference) pref("pref_key_show_clock")).setChecked(true);
        assertTrue(pref("pref_key_clock_position").isEnabled());
    }

    @Test
    public void pinChangeZeroesPinTime() {
        // Set to a non-zero value first, so reading zero proves the PIN change reset it.
        PinState.pinTime = 42;
        open();
        ((EditTextPreference) pref("pref_key_pin")).setText("1234");
        assertEquals(0, PinState.pinTime);
    }

    @Test
    public void managementModesExcludeEachOther() {
        String[] modes = {"pref_key_epgs_assign_mode", "pref_key_logos_assign_mode", "pref_key_groups_management_mode", "pref_key_channels_management_mode"};
        open();
        for (String mode : modes) {
            ((CheckBoxPreference) pref(mode)).setChecked(true);
            for (String other : modes) {
                // Checking each mode must leave exactly that mode checked and every other mode
                // unchecked.
                assertEquals(other, mode.equals(other), ((CheckBoxPreference) pref(other)).isChecked());
            }
        }
    }

    @Test
    public void logosFolderButtonPicksFolder() {
        grantStorage();
        open();
        EditTextAndButtonPreference logos = pref("pref_key_logos_dir");
        logos.performClick(settings.getPreferenceScreen());
        // The text typed in the open dialog, not the stored value, becomes the picker's startDir.
        logos.getEditText().setText(dir.getPath());
        logos.getButton().performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(dir.getPath(), request.intent.getStringExtra("startDir"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("chosenDir", "/sdcard/logos").putExtra("caller", "pref_key_logos_dir"));
        // The picked path fills the open dialog's field, and it reaches the summary only after the
        // positive button.
        assertEquals("/sdcard/logos", logos.getEditText().getText().toString());
        ((AlertDialog) logos.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("/sdcard/logos", logos.getSummary());
    }

    @Test
    public void epgFileAndRecordingsFolderArePicked() throws Exception {
        // The playlist path is stored directly before the screen opens, so only the EPG pick can
        // trigger the reload.
        MainActivity.prefs.edit().putString("pref_key_iptv_data_server", playlist().getPath()).commit();
        grantStorage();
        open();
        String epg = pick("pref_key_epg_file", "/sdcard/epg.xml");
        assertEquals(epg, pref("pref_key_epg_file").getSummary());
        String recordings = pick("pref_key_recordings_dir", "/sdcard/rec");
        assertEquals(recordings, MainActivity.prefs.getString("pref_key_recordings_dir", null));
        close();
        // The EPG file, picked while settings were paused, still reloads the playlist.
        waitFor(() -> channelList().getCount() == 3);
        assertEquals(3, channelList().getCount());
    }

    @Test
    public void noPickerWithoutStoragePermission() {
        open();
        // Backup also goes through the permission check; without a grant the only intent started
        // is the permission request, and no picker follows.
        pref("pref_key_backup_settings").performClick(settings.getPreferenceScreen());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Index 1 is WRITE, after READ in canPickDirectory's array.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void backupThenRestoreBringsSettingsBack() {
        grantStorage();
        open();
        ((ListPreference) pref("pref_key_theme")).setValue("green");
        ((EditTextPreference) pref("pref_key_iptv_data_server")).setText("http://localhost/a.m3u");
        ((CheckBoxPreference) pref("pref_key_afr")).setChecked(true);
        // Backing up picks the target folder, and exactly one file must appear in it.
        pick("pref_key_backup_settings", dir.getPath());
        assertEquals(activity.getString(R.string.text_success), ShadowToast.getTextOfLatestToast());
        File[] backups = dir.listFiles();
        assertEquals(1, backups.length);

        ((ListPreference) pref("pref_key_theme")).setValue("dark");
        ((EditTextPreference) pref("pref_key_iptv_data_server")).setText("");
        ((CheckBoxPreference) pref("pref_key_afr")).setChecked(false);
        // Restoring picks the backup file; applyBackup recreates the activity, so mainActivity
        // then points at a new instance.
        pick("pref_key_restore_settings", backups[0].getPath());
        idle();
        assertNotSame(activity, MainActivity.mainActivity);
        assertEquals("green", MainActivity.prefs.getString("pref_key_theme", null));
        assertEquals("http://localhost/a.m3u", MainActivity.prefs.getString("pref_key_iptv_data_server", null));
        assertTrue(MainActivity.prefs.getBoolean("pref_key_afr", false));
    }

    @Test
    public void backupAndRestoreFailuresChangeNothing() throws Exception {
        grantStorage();
        open();
        // A folder that does not exist makes the save fail with the failure toast.
        pick("pref_key_backup_settings", new File(dir, "missing").getPath());
        assertEquals(activity.getString(R.string.text_failure), ShadowToast.getTextOfLatestToast());
        ((ListPreference) pref("pref_key_theme")).setValue("blue");
        File broken = new File(dir, "broken.ppbck");
        // Plain text is not a serialized object, so restore fails before clearing and the blue
        // theme survives.
        Files.writeString(broken.toPath(), "not a backup");
        // Reset so the next toast check cannot match the earlier failure toast.
        ShadowToast.reset();
        pick("pref_key_restore_settings", broken.getPath());
        assertEquals(activity.getString(R.string.text_failure), ShadowToast.getTextOfLatestToast());
        assertEquals("blue", MainActivity.prefs.getString("pref_key_theme", null));
    }

    @Test
    public void resetAsksFirst() {
        open();
        ((ListPreference) pref("pref_key_theme")).setValue("blue");
        pref("pref_key_reset_to_defaults").performClick(settings.getPreferenceScreen());
        // The negative button keeps the settings; the positive one resets them to defaults, where
        // the theme is dark.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("blue", MainActivity.prefs.getString("pref_key_theme", null));
        pref("pref_key_reset_to_defaults").performClick(settings.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("dark", MainActivity.prefs.getString("pref_key_theme", null));
    }

    @Test
    public void closingSettingsLoadsPlaylistAndShowsGroups() throws Exception {
        open();
        ((EditTextPreference) pref("pref_key_iptv_data_server")).setText(playlist().getPath());
        close();
        waitFor(() -> channelList().getCount() == 3);
        // The flat list keeps file order: One, Two, Three.
        assertEquals("Two", channelList().getItemAtPosition(1));

        open();
        ((CheckBoxPreference) pref("pref_key_show_channels_groups_as_folders")).setChecked(true);
        close();
        // Five rows: [News], One, Three, [Sport], Two, with groups in first-seen order.
        assertEquals(5, channelList().getCount());
        assertEquals("[News]", channelList().getItemAtPosition(0));
        assertEquals("Three", channelList().getItemAtPosition(2));
        assertEquals("[Sport]", channelList().getItemAtPosition(3));

        // Row 4 is the channel Two; after clicking it, isReady must be true.
        channelList().performItemClick(null, 4, 4);
        assertTrue(activity.isReady());
        open();
        // While the player is active, entries that change the source, file paths or group
        // management are disabled.
        for (String key : new String[]{"pref_key_iptv_data_server", "pref_key_logos_dir", "pref_key_epg_file", "pref_key_recordings_dir", "pref_key_groups_management_mode"}) {
            assertFalse(key, pref(key).isEnabled());
        }
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        open();
        ((EditTextPreference) pref("pref_key_iptv_data_server")).setText("http://localhost:1/list.m3u");
        close();
        waitFor(() -> message() != null);
        assertTrue(message(), message().startsWith(activity.getString(R.string.text_error) + ": "));
    }

    @Test
    public void parsesM3uWithoutGroupOrExtinf() throws Exception {
        // The comma inside tvg-name is skipped because the name is taken after the last quote; the
        // blank line is ignored; the bare URL becomes a channel named by its URL with an empty
        // group.
        List<MainActivity.Channel> channels = MainActivity.parseM3u(new BufferedReader(new StringReader(
                "#EXTM3U\n#EXTINF:-1 tvg-name=\"a,b\",First\nhttp://localhost/1\n\nhttp://localhost/2\n")));
        assertEquals(2, channels.size());
        assertEquals("", channels.get(0).group);
        assertEquals("First", channels.get(0).name);
        assertEquals("http://localhost/2", channels.get(1).name);
        assertEquals("http://localhost/2", channels.get(1).url);
    }

    @Test
    public void clockChangesApplyOnClose() {
        open();
        ((ListPreference) pref("pref_key_clock_font_size")).setValue("32");
        ((ListPreference) pref("pref_key_clock_position")).setValue("Bottom left");
        close();
        TextView clock = activity.findViewById(R.id.clock);
        // Bottom left maps to BOTTOM and LEFT through the order of the positions array.
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.LEFT, ((android.widget.FrameLayout.LayoutParams) clock.getLayoutParams()).gravity);
        // setTextSize takes sp, so the size in pixels is 32 times scaledDensity.
        assertEquals(32 * activity.getResources().getDisplayMetrics().scaledDensity, clock.getTextSize(), 0.01);
    }

    @Test
    public void filePickerFiltersAndGoesUp() throws Exception {
        new File(dir, "sub").mkdir();
        Files.writeString(new File(dir, "guide.xml").toPath(), "");
        Files.writeString(new File(dir, "notes.txt").toPath(), "");
        Intent intent = new Intent().putExtra("startDir", dir.getPath()).putExtra("filterExt", ".xml").putExtra("caller", "k");
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Rows are .., guide.xml and sub/, with notes.txt filtered out.
        assertEquals(3, list.getCount());
        assertEquals("guide.xml", list.getItemAtPosition(1));
        assertEquals("sub/", list.getItemAtPosition(2));
        // Row 1 is guide.xml, a file, so the picker returns it at once together with the caller.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(dir, "guide.xml").getPath(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
        assertEquals("k", shadowOf(picker).getResultIntent().getStringExtra("caller"));

        picker = Robolectric.buildActivity(FilePicker.class, intent.putExtra("selectDir", true)).setup().get();
        list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // In folder mode the rows are the choose row, .. and sub/, with both files hidden.
        assertEquals(3, list.getCount());
        // Row 1 is .., which opens the parent folder.
        list.performItemClick(null, 1, 1);
        assertEquals(dir.getParent(), picker.getTitle().toString());
        // Row 0 now chooses the parent folder itself.
        list.performItemClick(null, 0, 0);
        assertEquals(dir.getParent(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
    }

    @Test
    public void unlockAnswersUnpaidUnlessTestSetsPaid() {
        open();
        // While unpaid, unlock stays enabled and the paid-only entries are disabled; the click
        // only shows the not-completed toast.
        assertTrue(pref("pref_key_unlock_full_version").isEnabled());
        assertFalse(pref("pref_key_transparency").isEnabled());
        assertFalse(pref("pref_key_info_bar_timeout").isEnabled());
        pref("pref_key_unlock_full_version").performClick(settings.getPreferenceScreen());
        assertEquals(activity.getString(R.string.text_purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(pref("pref_key_play_last_channel_at_startup").isEnabled());

        // With paid set, the same click unlocks: the unlock entry is disabled and the paid entries
        // are enabled.
        StoreBilling.setPaid(true);
        pref("pref_key_unlock_full_version").performClick(settings.getPreferenceScreen());
        assertFalse(pref("pref_key_unlock_full_version").isEnabled());
        assertTrue(pref("pref_key_play_last_channel_at_startup").isEnabled());
    }

    /**
     * Searches only the top level of the screen by title and returns null when no entry has that
     * title.
     */
    private Preference reviewPref() {
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = settings.getPreferenceScreen().getPreference(i);
            if (activity.getString(R.string.pref_title_leave_a_review).equals(preference.getTitle())) {
                return preference;
            }
        }
        return null;
    }

    @Test
    public void reviewShowsOnlyTwoDaysAfterFirstVisitUntilClicked() {
        open();
        assertNull(reviewPref());
        close();
        open();
        assertNull(reviewPref());
        close();
        // Back-dates the first settings visit by three days, so the entry appears on the next
        // opening.
        MainActivity.prefs.edit().putLong("pref_key_first_settings_showed", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        open();
        reviewPref().performClick(settings.getPreferenceScreen());
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Clicking the entry starts a VIEW intent for the app's store page.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.valsano.pp", view.getDataString());
        close();
        open();
        // After one click the entry no longer appears.
        assertNull(reviewPref());
    }
}
