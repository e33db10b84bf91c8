/*
 * Covers the registration screen on first run and when updating the PIN. On first run, home shows
 * a help dialog owned by the screen instead of leaving. Empty and invalid PINs are rejected, and
 * an accepted PIN is readable through the DAO but does not appear as plain text in the
 * registration table. The vault then starts exactly one login screen. On update the field comes
 * prefilled with the current PIN, and cancelling keeps the session.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velritor.mpv.tasks.login.LoginActivity;
import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppTestBase {

    @Test
    public void firstRegistrationSavesPinEncryptedAndGoesOnToLogin() {
        VaultActivity vault = start(VaultActivity.class);
        RegistrationActivity registration = next(vault, RegistrationActivity.class);

        shadowOf(registration).clickMenuItem(android.R.id.home);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The dialog's context wraps the registration activity itself, showing that the screen
        // rather than the application context displays it.
        assertSame("shown by the screen itself", registration, ((ContextWrapper) help.getContext()).getBaseContext());
        assertFalse(registration.isFinishing());
        // The help dialog is dismissed so the registration screen can be used again.
        help.findViewById(R.id.helpDialog_OkayButton).performClick();

        click(registration, string(R.string.registration_submit));
        // Submitting with an empty field shows the empty-PIN message.
        assertEquals(string(R.string.msg_Registration_MasterPin_Empty), message(registration));
        type(registration, R.id.registrationMasterPin, "1234");
        click(registration, string(R.string.registration_submit));
        // "1234" is refused with the invalid message, and nothing is registered yet.
        assertEquals(string(R.string.msg_Registration_MasterPin_Invalid), message(registration));
        assertFalse(registration.isFinishing());
        assertFalse(app.getDAO().readRegistrationEntry().isAppRegistered());

        type(registration, R.id.registrationMasterPin, PIN);
        click(registration, string(R.string.registration_submit));
        assertEquals(PIN, app.getDAO().readRegistrationEntry().getMasterPin());
        // Reads the raw stored payload straight from the "vault" database, bypassing the DAO, to
        // show the PIN text does not appear in it.
        try (SQLiteDatabase db = app.openOrCreateDatabase("vault", 0, null);
             Cursor row = db.rawQuery("select payload from RegistrationTable", null)) {
            row.moveToFirst();
            assertFalse(row.getString(0).contains(PIN));
        }

        returnResult(vault, registration);
        next(vault, LoginActivity.class);
        // Registration leads to a single login screen; no second activity follows.
        assertNull("one login screen", shadowOf(vault).getNextStartedActivity());
    }

    @Test
    public void updateRegistrationSavesTheNewPinAndCancelReturnsToTheList() {
        registerAndLogOn();
        VaultActivity vault = start(VaultActivity.class);
        shadowOf(vault).clickMenuItem(R.id.menu_home_registration_update);
        RegistrationActivity update = next(vault, RegistrationActivity.class);
        // The update screen opens with the current PIN already in the field.
        assertEquals(PIN, text(update, R.id.registrationMasterPin));
        type(update, R.id.registrationMasterPin, "13579");
        click(update, string(R.string.registration_submit));
        assertEquals("13579", app.getDAO().readRegistrationEntry().getMasterPin());
        returnResult(vault, update);

        shadowOf(vault).clickMenuItem(R.id.menu_home_registration_update);
        RegistrationActivity cancelled = next(vault, RegistrationActivity.class);
        shadowOf(cancelled).clickMenuItem(android.R.id.home);
        // Home on the update screen closes it without the help dialog, and the user stays logged
        // on with the vault still open.
        assertTrue(cancelled.isFinishing());
        returnResult(vault, cancelled);
        assertTrue(app.isLoggedOn());
        assertFalse(vault.isFinishing());
    }
}
