/*
 * Declares the player operations that MainActivity implements and hands to the settings screen
 * through setListener: state queries, settings refreshes, playlist and list reloads, and timed
 * messages.
 */
package com.valsano.perfectplayer;

/**
 * What the settings screen reports to the player when it closes.
 */
public interface PlayerCallback {
    boolean isReady();

    boolean isActive();

    void onSettingsChanged(boolean perfectRemoteChanged, boolean clockChanged);

    void reloadPlaylist(boolean showProgress, boolean useCache, boolean forceReload, boolean autoPlay);

    void reloadGroups();

    void showMessage(String title, String text, int type, int durationMs);
}
