package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallOpensRegistration() {
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        Intent next = shadowOf(vault).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("REQUEST_CODE", 0));
    }
}
