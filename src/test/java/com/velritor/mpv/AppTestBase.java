package com.velritor.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.velritor.mpv.application.MpvApplication;
import com.velritor.mpv.tasks.registration.RegistrationInfo;
import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vault.VaultItemData;
import com.velritor.mpv.utility.CustomProgressDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The app as a user meets it: MpvApplication from the manifest, external storage mounted, the
 * fingerprint reader stand-in reset, and ways to reach screens the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PIN = "24680";

    protected MpvApplication app;

    private final HashMap<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void setUpApp() {
        app = (MpvApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Spass.fingerprintReader = true;
        SpassFingerprint.identifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED;
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** A registered app with the user logged on. */
    protected void registerAndLogOn() {
        RegistrationInfo reg = app.getRegistration();
        reg.setMasterPin(PIN);
        app.saveRegistration(reg);
        app.setLoggedOn();
    }

    /** An item not yet stored; prompts and values alternate. */
    protected VaultItem item(String category, String name, String... promptsAndValues) {
        VaultItem item = new VaultItem();
        item.setCategory(category);
        item.setVaultItemName(name);
        for (int i = 0; i < promptsAndValues.length; i += 2)
            item.dataItemAdd(promptsAndValues[i], promptsAndValues[i + 1]);
        return item;
    }

    protected VaultItem store(String category, String name, String... promptsAndValues) {
        return app.getDAO().saveVaultEntry(item(category, name, promptsAndValues));
    }

    /** An item's fields as "prompt=value". */
    protected ArrayList<String> fields(VaultItem item) {
        ArrayList<String> result = new ArrayList<>();
        for (VaultItemData data : item.getDataItems())
            result.add(data.getPrompt() + "=" + data.getValue());
        return result;
    }

    protected ArrayList<String> names(ArrayList<VaultItem> items) {
        ArrayList<String> result = new ArrayList<>();
        for (VaultItem item : items)
            result.add(item.getVaultItemName());
        return result;
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return bringUp(Robolectric.buildActivity(screen));
    }

    private <T extends Activity> T bringUp(ActivityController<T> controller) {
        T screen = controller.setup().get();
        screens.put(screen, controller);
        return screen;
    }

    /** The list as a user starts using it: Back closes the Play Services notice shown over it. */
    protected VaultActivity openVault() {
        VaultActivity vault = start(VaultActivity.class);
        listed(vault);
        pressKey(KeyEvent.KEYCODE_BACK);
        return vault;
    }

    /** The screen the given one started, asserted to be of the expected class, brought up. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return bringUp(Robolectric.buildActivity(expected, intent));
    }

    /**
     * Hands a finished screen's result back to the screen that started it, which then comes to the
     * front again as Android brings it: result first, then restart and resume.
     */
    protected void returnResult(Activity from, Activity screen) {
        assertTrue(screen.isFinishing());
        ActivityController<?> back = screens.get(from).pause().stop();
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        back.restart().resume();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    private static void joinQuietly(Thread thread) {
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the app's background threads are done and the progress dialog they show is dismissed. */
    protected void waitForProgress() {
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            if (thread != Thread.currentThread() && Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith("com.velritor.mpv.")))
                joinQuietly(thread);
        });
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The vault list as shown: "Category: item, item" a group. */
    protected ArrayList<String> listed(VaultActivity vault) {
        waitForProgress();
        ExpandableListAdapter adapter = ((ExpandableListView) vault.findViewById(R.id.categorylist)).getExpandableListAdapter();
        ArrayList<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            StringBuilder group = new StringBuilder(adapter.getGroup(g) + ":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                group.append(c == 0 ? " " : ", ").append(((VaultItem) adapter.getChild(g, c)).getVaultItemName());
            groups.add(group.toString());
        }
        return groups;
    }

    /** The row of an item in the vault list, as the list shows it. */
    protected View itemRow(VaultActivity vault, int group, int child) {
        ExpandableListView list = (ExpandableListView) vault.findViewById(R.id.categorylist);
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** The row of an item on screen in the vault list, its group expanded first as a user does. */
    private View shownItemRow(VaultActivity vault, int group, int child) {
        ExpandableListView list = (ExpandableListView) vault.findViewById(R.id.categorylist);
        list.expandGroup(group);
        idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** Taps an item in the vault list. */
    protected void tapItem(VaultActivity vault, int group, int child) {
        View row = shownItemRow(vault, group, child);
        ExpandableListView list = (ExpandableListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Long presses an item in the vault list. */
    protected void longPressItem(VaultActivity vault, int group, int child) {
        longPress(shownItemRow(vault, group, child));
    }

    /** Holds a finger on the shown part of a view past the long-press timeout, sent through the window on top. */
    protected void longPress(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        long down = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Presses a key of a hardware keyboard, sent to the focused window. */
    protected void pressKey(int keyCode) {
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Puts the focus on a field, as a tap on it does. */
    protected void focus(Activity screen, View field) {
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field);
    }

    protected void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The status line of a screen, "" while it is hidden. */
    protected String message(Activity screen) {
        idle();
        TextView view = (TextView) screen.findViewById(R.id.pageMessage);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected void click(Activity screen, String buttonText) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, buttonText, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(buttonText));
        assertEquals("one view says " + buttonText, 1, found.size());
        View touched = found.get(0);
        while (!touched.isClickable())
            touched = (View) touched.getParent();
        touched.performClick();
        idle();
    }
}
