/*
 * Exercises LoginActivity and the session timeout kept by MpvApplication. Setup registers the PIN
 * and stores one item but does not log on, so opening the vault leads to the login screen.
 * Fingerprint outcomes are set through the static SpassFingerprint.identifyStatus. Timeout cases
 * move the private pausedTime field back by reflection instead of waiting.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.velritor.mpv.application.MpvApplication;
import com.velritor.mpv.tasks.login.LoginActivity;
import com.velritor.mpv.tasks.registration.RegistrationInfo;
import com.velritor.mpv.tasks.support.SupportActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

public class LoginTest extends AppTestBase {

    @Before
    public void registerLoggedOff() {
        // The registration is saved without logging on, so each test starts registered but logged
        // off.
        RegistrationInfo reg = app.getRegistration();
        reg.setMasterPin(PIN);
        app.saveRegistration(reg);
        store("Finance", "Bank", "user", "bob");
    }

    @Test
    public void rightPinLogsOnAndShowsTheListWrongPinShowsItsMessage() {
        VaultActivity vault = start(VaultActivity.class);
        LoginActivity login = next(vault, LoginActivity.class);
        EditText pin = (EditText) login.findViewById(R.id.loginMasterPin);

        pin.setText("13579");
        // The show-PIN control toggles between plain text (no transformation) and a password mask.
        click(login, string(R.string.show_pin));
        assertNull(pin.getTransformationMethod());
        click(login, string(R.string.show_pin));
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, string(R.string.login_submit));
        // A wrong PIN shows the invalid message, clears the field and leaves the user logged off.
        assertEquals(string(R.string.msg_Login_InvalidPin), message(login));
        assertEquals("", pin.getText().toString());
        assertFalse(app.isLoggedOn());

        pin.setText(PIN);
        // The keyboard's Done action submits the PIN just as the submit button does.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.isLoggedOn());
        returnResult(vault, login);
        assertEquals(Arrays.asList("Finance: Bank"), listed(vault));
    }

    @Test
    public void fingerprintMatchLogsOnAnythingElseShowsInvalidPin() {
        LoginActivity login = start(LoginActivity.class);
        click(login, string(R.string.login_fingerprint));
        // Before identifyStatus is set to success, a fingerprint attempt counts as an invalid PIN
        // and the screen stays open.
        assertEquals(string(R.string.msg_Login_InvalidPin), message(login));
        assertFalse(login.isFinishing());

        SpassFingerprint.identifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS;
        click(login, string(R.string.login_fingerprint));
        assertTrue(login.isFinishing());
        // A successful match finishes the login with result code 1 and logs on.
        assertEquals(1, shadowOf(login).getResultCode());
        assertTrue(app.isLoggedOn());
    }

    @Test
    public void fingerprintIsAskedOnResumeWhenTheSettingIsOn() {
        app.getSettings().edit().putBoolean(string(R.string.preference_Fingerprint_Key), true).commit();
        // A password-success status is also accepted. With the fingerprint setting on, resuming
        // the screen starts identification without a click, and idle runs that posted work.
        SpassFingerprint.identifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS;
        LoginActivity login = start(LoginActivity.class);
        idle();
        assertTrue(login.isFinishing());
        assertTrue(app.isLoggedOn());
    }

    /**
     * Sets pausedTime to now minus the given minutes. The long literal keeps the multiplication in
     * long arithmetic.
     */
    private void pausedMinutesAgo(int minutes) throws Exception {
        Field pausedTime = MpvApplication.class.getDeclaredField("pausedTime");
        pausedTime.setAccessible(true);
        pausedTime.set(app, new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    @Test
    public void aPauseLongerThanTheTimeoutLogsOffAndTheNextScreenAsksForThePin() throws Exception {
        app.setLoggedOn();
        ActivityController<VaultActivity> vault = Robolectric.buildActivity(VaultActivity.class).setup();
        listed(vault.get());
        vault.pause().stop();
        // 21 minutes is past the default 20-minute timeout, so the restart logs off and the vault
        // starts the login screen.
        pausedMinutesAgo(21);
        vault.restart().resume();
        assertFalse(app.isLoggedOn());
        next(vault.get(), LoginActivity.class);
    }

    @Test
    public void timeoutRules() throws Exception {
        String timeoutKey = string(R.string.preference_Login_Timeout_Key);
        app.setLoggedOn();
        app.setLogonPaused();
        pausedMinutesAgo(19);
        // 19 minutes is inside the default timeout, so the session stays.
        assertTrue("a pause within the 20 minutes keeps the session", app.isLoggedOn());

        // The timeout setting is stored as a string; "0" turns the timeout off, so even 600
        // minutes keeps the session.
        app.getSettings().edit().putString(timeoutKey, "0").commit();
        app.setLogonPaused();
        pausedMinutesAgo(600);
        assertTrue("0 never times out", app.isLoggedOn());

        app.getSettings().edit().putString(timeoutKey, "5").commit();
        app.setLoggedOn();
        ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class).setup();
        support.pause();
        // With "5", a 6-minute pause logs off. Any other screen, not just the vault, then closes
        // with result code 2 when it resumes.
        pausedMinutesAgo(6);
        support.resume();
        assertTrue("another screen closes once logged off", support.get().isFinishing());
        assertEquals(2, shadowOf(support.get()).getResultCode());
    }
}
