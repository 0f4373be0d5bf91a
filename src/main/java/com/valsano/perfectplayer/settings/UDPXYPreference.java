/*
 * A text preference whose getServer returns the stored text as is, without splitting it into host
 * and port.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The udpxy proxy, entered as "host:port".
 */
public class UDPXYPreference extends EditTextPreference {
    public UDPXYPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getServer() {
        return getText();
    }
}
