/*
 * Opens SettingsActivity from the vault menu and takes its PreferenceFragment from
 * android.R.id.content. Checks which preferences are offered, that the login timeout setting reads
 * "20", and that turning off the help-button setting hides the info control on the registration
 * screen.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.view.View;

import com.samsung.android.sdk.pass.Spass;
import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.settings.SettingsActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    private PreferenceFragment openSettings() {
        registerAndLogOn();
        VaultActivity vault = start(VaultActivity.class);
        shadowOf(vault).clickMenuItem(R.id.menu_home_preferences);
        SettingsActivity settings = next(vault, SettingsActivity.class);
        Fragment fragment = settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragment) fragment;
    }

    @Test
    public void settingsShowThePreferencesAndTheyTakeEffect() {
        PreferenceFragment settings = openSettings();
        assertNotNull(settings.findPreference(string(R.string.preference_Fingerprint_Key)));
        // The timeout is stored as the string "20" once the settings screen has opened.
        assertEquals("20", app.getSettings().getString(string(R.string.preference_Login_Timeout_Key), ""));

        // Written through the fragment's own SharedPreferences and committed synchronously, before
        // the registration screen is created.
        settings.getPreferenceManager().getSharedPreferences().edit()
                .putBoolean(string(R.string.preference_HelpButton_Key), false).commit();
        RegistrationActivity registration = start(RegistrationActivity.class);
        // The info control is made INVISIBLE, keeping its space in the layout, rather than GONE.
        assertEquals(View.INVISIBLE, registration.findViewById(R.id.registrationMasterPinInfo).getVisibility());
    }

    @Test
    public void fingerprintSettingIsRemovedWhereTheDeviceHasNoReader() {
        // With the static reader flag off, the settings screen drops the fingerprint preference.
        Spass.fingerprintReader = false;
        assertNull(openSettings().findPreference(string(R.string.preference_Fingerprint_Key)));
    }
}
