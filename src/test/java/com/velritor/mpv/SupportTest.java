/*
 * Opens SupportActivity from the vault menu while logged on. Sending writes a dated JSON file
 * under Downloads/MPV holding the message, reply address, device model and log lines, offers it
 * through a share chooser, and finishes the screen. The log viewer shows lines for a tag that
 * starts as "mpv_tag", reloads them for another tag on refresh, and removes them on clear.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velritor.mpv.tasks.support.LogViewerActivity;
import com.velritor.mpv.tasks.support.SupportActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SupportTest extends AppTestBase {

    private SupportActivity support;

    @Before
    public void openSupport() {
        registerAndLogOn();
        VaultActivity vault = start(VaultActivity.class);
        shadowOf(vault).clickMenuItem(R.id.menu_home_support);
        support = next(vault, SupportActivity.class);
    }

    @Test
    public void sendWritesTheSupportFileAndMailsIt() throws Exception {
        type(support, R.id.support_ReplyEmail, "me@example.org");
        type(support, R.id.support_Message, "The list is empty");
        click(support, string(R.string.support_send));

        // The file name carries today's date as yyyy-MM-dd, for example support_2024-01-31.json.
        String name = "support_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".json";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MPV/" + name);
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
        assertEquals("The list is empty", json.get("supportMessage").getAsString());
        assertEquals("me@example.org", json.get("replyEmail").getAsString());
        assertEquals(Build.MODEL, json.getAsJsonObject("deviceInfo").get("deviceModel").getAsString());
        // The log data includes lines logged by the support screen itself.
        assertTrue(json.getAsJsonArray("logData").toString().contains("SupportActivity"));

        Intent chooser = shadowOf(support).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Unlike the report's email, the support file is shared as a plain file URI.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(support.isFinishing());
    }

    /**
     * The log is loaded in the background, so the test waits before reading the display.
     */
    private String shownLog(LogViewerActivity viewer) {
        waitForProgress();
        return text(viewer, R.id.support_LogDisplay);
    }

    @Test
    public void logViewerShowsTheTaggedLinesRefreshesAndClears() {
        click(support, string(R.string.support_view_log));
        LogViewerActivity viewer = next(support, LogViewerActivity.class);
        assertEquals("mpv_tag", text(viewer, R.id.support_LogFilterOption));
        String log = shownLog(viewer);
        // Lines are shown as level/tag: message, and the app's own lines record class::method
        // entries.
        assertTrue(log.contains("D/mpv_tag: [F]com.velritor.mpv.tasks.vault.VaultActivity::onCreate"));
        assertFalse(log.contains("GooglePlayServicesUtil"));

        type(viewer, R.id.support_LogFilterOption, "GooglePlayServicesUtil");
        click(viewer, string(R.string.log_refresh));
        log = shownLog(viewer);
        // Refreshing with another tag replaces the lines, showing only that tag's warnings.
        assertTrue(log.startsWith("W/GooglePlayServicesUtil: "));
        assertFalse(log.contains("mpv_tag"));

        type(viewer, R.id.support_LogFilterOption, "mpv_tag");
        click(viewer, string(R.string.log_clear));
        // Clearing removes the lines logged before, including the vault's onCreate entry.
        assertFalse(shownLog(viewer).contains("VaultActivity::onCreate"));
    }
}
