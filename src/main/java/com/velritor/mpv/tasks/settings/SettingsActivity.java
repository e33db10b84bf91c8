/*
 * Opens a screen whose whole content area holds a new SettingsFragment.
 */
package com.velritor.mpv.tasks.settings;

import android.os.Bundle;

import com.velritor.mpv.tasks.MpvActivityBase;

/**
 * Shows the app's preferences through SettingsFragment.
 */
public class SettingsActivity extends MpvActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses replace rather than add, so after a recreation the new fragment takes the place of
        // any restored one in that container instead of stacking on it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
