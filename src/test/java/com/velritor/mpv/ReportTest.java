/*
 * Builds ReportActivity from the intent the vault's share menu starts after the list is filtered
 * on "bank". The controller is driven step by step: create, then the WebView's page-load
 * callbacks, then start through visible. The report is built in the background, so html() waits
 * for progress before reading the last data loaded into the WebView. The tests cover the report's
 * own filter, emailing through a content URI whose file goes away with the screen, and handing the
 * report to printing.
 */
package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.tasks.vaultreport.ReportActivity;
import com.velritor.mpv.utility.tbswEntryField;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ReportTest extends AppTestBase {

    /**
     * Kept so the email test can take the screen through pause, stop and destroy.
     */
    private ActivityController<ReportActivity> controller;
    private ReportActivity report;
    private WebView web;

    @Before
    public void openReportOfTheFilteredList() {
        registerAndLogOn();
        store("Finance", "Bank", "user", "bob", "pin", "4321");
        store("Mail", "Inbox", "user", "alice");
        VaultActivity vault = start(VaultActivity.class);
        listed(vault);
        type(vault, R.id.vault_FilterOption, "bank");
        click(vault, string(R.string.filter_button));
        shadowOf(vault).clickMenuItem(R.id.menu_home_share);

        Intent intent = shadowOf(vault).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ReportActivity.class, intent).create();
        report = controller.get();
        web = (WebView) report.findViewById(R.id.vault_report_html);
        // Fires the WebView client's load callbacks after create and before the activity goes on
        // to start and resume.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        waitForProgress();
    }

    /**
     * Waits on every call, because each filter change starts a new background build of the report.
     */
    private String html() {
        waitForProgress();
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void reportShowsTheFilteredVaultAndItsOwnFilterChangesItByButtonOrDone() {
        // The report groups items under an h1 category and an h2 item name, with a table of prompt
        // and value cells.
        assertTrue(html().contains("<h1>Finance</h1>\n<h2>Bank</h2>\n<table>\n<tr><td id=\"itemprompt\">user</td>"));
        assertTrue(html().contains("<td id=\"itemvalue\">4321</td>"));
        assertFalse(html().contains("Inbox"));

        // The report's own filter matches field values too: "alice" keeps only Inbox.
        type(report, R.id.share_FilterOption, "alice");
        click(report, string(R.string.filter_button));
        assertTrue(html().contains("<h2>Inbox</h2>"));
        assertFalse(html().contains("Bank"));

        tbswEntryField filter = (tbswEntryField) report.findViewById(R.id.share_FilterOption);
        // An ACTION_UP at the filter's right edge (width − 1, y 1) is expected to clear the
        // filter, after which both items show again.
        filter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, filter.getWidth() - 1, 1, 0));
        assertTrue(html().contains("<h2>Inbox</h2>"));
        assertTrue(html().contains("<h2>Bank</h2>"));

        focus(report, filter);
        filter.setText("bob");
        // Done from the field's input connection applies the filter just as the button does: "bob"
        // keeps only Bank.
        filter.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(html().contains("<h2>Bank</h2>"));
        assertFalse(html().contains("Inbox"));
    }

    @Test
    public void emailSendsTheReportFromAPrivateFileRemovedWithTheScreen() throws Exception {
        shadowOf(report).clickMenuItem(R.id.menu_report_email);
        // Nothing is written to the public MPV folder on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MPV/mpv_report.html").exists());

        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI, and reading it returns exactly the HTML that was shown.
        assertEquals("content", stream.getScheme());
        try (InputStream in = report.getContentResolver().openInputStream(stream)) {
            assertEquals(html(), new String(in.readAllBytes(), "UTF-8"));
        }

        controller.pause().stop().destroy();
        // Once the screen is destroyed, the same URI can no longer be opened.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(stream));
    }

    @Test
    public void printHandsTheReportToThePrintManager() {
        shadowOf(report).clickMenuItem(R.id.menu_report_print);
        // Robolectric has no print spooler: Android's PrintManager takes the job and says so.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }
}
