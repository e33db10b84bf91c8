/*
 * Checks the About dialog and page help through the screens' own menus. The About test opens the
 * dialog from the vault list's menu and reads each text field by id. The help test opens help both
 * from the screen's menu and from a field's info button, and compares what the help WebView
 * loaded. It then turns help off in the settings and checks that a new screen hides its help menu
 * entry.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.webkit.WebView;

import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.support.AboutDialog;
import com.velritor.mpv.tasks.vault.VaultActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class AboutHelpTest extends AppTestBase {

    private String dialogText(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionDeviceIdAndRegistrationState() {
        // Set before the dialog is opened, so the device id line has a known value to compare
        // against.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        registerAndLogOn();
        VaultActivity vault = start(VaultActivity.class);
        shadowOf(vault).clickMenuItem(R.id.menu_home_about);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertEquals("1.0.2.8[24]", dialogText(about, R.id.aboutAppVersion));
        assertEquals("a1b2c3", dialogText(about, R.id.aboutDeviceId));
        // Expected here: the failed-registration text formatted with 0, and the notice that GCM is
        // not supported.
        assertEquals(app.getString(R.string.aboutRegistrationFailed, 0), dialogText(about, R.id.aboutRegistration));
        assertEquals(string(R.string.aboutGCMNotSupported), dialogText(about, R.id.aboutRegistrationGCM));
        // The OK button must close the dialog.
        about.findViewById(R.id.aboutOkayButton).performClick();
        assertFalse(about.isShowing());
    }

    private String helpShown() {
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The help text reaches the dialog as data loaded into its WebView, so the last loaded
        // data is what the user sees.
        return shadowOf((WebView) help.findViewById(R.id.helpDialog_Message)).getLastLoadData().data;
    }

    /** The options menu as the framework builds it for the screen. */
    private boolean helpMenuVisible(RegistrationActivity screen) {
        RoboMenu menu = new RoboMenu(screen);
        // Both calls are made, in the framework's order, because the item's visibility may be set
        // in either one.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_page_help).isVisible();
    }

    @Test
    public void helpShowsTheScreensTextAndTheFieldsHelpUnlessTurnedOff() {
        RegistrationActivity registration = start(RegistrationActivity.class);
        shadowOf(registration).clickMenuItem(R.id.menu_page_help);
        assertEquals(string(R.string.PageHelp_Registration), helpShown());
        registration.findViewById(R.id.registrationMasterPinInfo).performClick();
        assertEquals(string(R.string.help_RegistrationMasterPin), helpShown());
        assertTrue(helpMenuVisible(registration));

        // commit writes synchronously, so any screen started afterwards sees the new value.
        app.getSettings().edit().putBoolean(string(R.string.preference_HelpButton_Key), false).commit();
        // A new screen is started after the change so that it reads the setting from its start.
        assertFalse(helpMenuVisible(start(RegistrationActivity.class)));
    }
}
