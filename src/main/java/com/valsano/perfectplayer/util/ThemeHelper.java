/*
 * Colours the channel list's background from the theme and transparency settings, reading
 * MainActivity's static prefs and activity, so it needs both to be set by onCreate first.
 */
package com.valsano.perfectplayer.util;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ThemeIndex;
import com.valsano.pp.R;

public class ThemeHelper {
    // Colours of the three themes, in the order of the theme values array.
    private static final int[] COLORS = {0x202020, 0x0D2A4A, 0x16381A};

    /**
     * Sets the player screen's background to the theme colour; transparency level 1..5 lowers its alpha.
     */
    public static void apply() {
        // A missing or unknown theme gives index 0, which is raised to 1 so the first colour is
        // used.
        int theme = Math.max(ThemeIndex.indexOf(MainActivity.prefs.getString("pref_key_theme", null)), 1);
        int level = Integer.parseInt(MainActivity.prefs.getString("pref_key_transparency", "1"));
        // Alpha is 255 minus 40 times the level, so level 1 gives 215 and level 5 gives 55; the
        // RGB part comes from COLORS at index theme minus 1.
        MainActivity.mainActivity.findViewById(R.id.channels).setBackgroundColor((255 - 40 * level) << 24 | COLORS[theme - 1]);
    }
}
