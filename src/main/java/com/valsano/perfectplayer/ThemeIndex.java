/*
 * Maps a stored theme value to its place in the theme values array, read through
 * MainActivity.appContext, so MainActivity.onCreate must have run first.
 */
package com.valsano.perfectplayer;

import java.util.Arrays;

import com.valsano.pp.R;

public class ThemeIndex {
    /**
     * 1-based position of the theme value in the theme values array, 0 when it is not there.
     */
    public static int indexOf(String value) {
        return Arrays.asList(MainActivity.appContext.getResources().getStringArray(R.array.theme_values)).indexOf(value) + 1;
    }
}
