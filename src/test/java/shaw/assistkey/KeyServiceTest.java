/*
 * Drives the floating key service under Robolectric and checks what it puts on screen, what it
 * stores in the default shared preferences and which activities or settings it changes. Each test
 * seeds preferences first, because the service reads them when created, then starts the service
 * through start(), which keeps the controller so destroy() reaches the same instance. Taps and
 * drags come from SettingsTest.touch, and window count is read from the shadow window manager: one
 * window means only the key is shown, three means its panel is open as well. The panel is opened
 * on demand by hotkey(), which taps the key only while showTask is false.
 */
package shaw.assistkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionLegacyHelper;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 15 to 22: the floating key, its panel and hotkeys, the lock and the brightness screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyServiceTest {
    /**
     * Maps hotkey slot index 0 to 7 onto its view id in the panel, so the icon_hotkeyN preference
     * and HOTKEYS[N] name the same slot.
     */
    static final int[] HOTKEYS = {R.id.hotkeyIcon1, R.id.hotkeyIcon2, R.id.hotkeyIcon3, R.id.hotkeyIcon4,
            R.id.hotkeyIcon5, R.id.hotkeyIcon6, R.id.hotkeyIcon7, R.id.hotkeyIcon8};
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds the service built by the latest start(); destroy() is called on it to remove that
     * service's windows before the next start.
     */
    ServiceController<KeyService> controller;

    /**
     * Builds and creates a fresh service, so any preference written beforehand is already in
     * effect, and returns its key view.
     */
    TriggerButton start() {
        controller = Robolectric.buildService(KeyService.class).create();
        return controller.get().btn;
    }

    /**
     * Lists every view currently added to the window manager, which is how the tests see whether
     * the key and its panel are showing.
     */
    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /**
     * A down and up at the same point, so the key sees a tap and not a drag.
     */
    static void tap(TriggerButton button) {
        SettingsTest.touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        SettingsTest.touch(button, MotionEvent.ACTION_UP, 5, 5);
    }

    /**
     * Reads the text of one panel slot; only meaningful once the panel has been filled by a tap.
     */
    static String label(TriggerButton button, int slot) {
        return ((TextView) button.taskLayout.findViewById(slot)).getText().toString();
    }

    /**
     * Pops the next activity the app started, or null if none is queued, so each call consumes one
     * start.
     */
    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void keyWindowTakesStoredPlaceAlphaAndTurnedCustomImage() throws Exception {
        TriggerButton button = start();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // With nothing stored, the key is expected at the left edge and three quarters of the way
        // down the screen, with image alpha 90.
        assertEquals(0, params.x);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels * 3 / 4, params.y);
        assertEquals(90, button.mainIcon.getImageAlpha());
        assertTrue(windows().contains(button));
        // Destroying the service must take the key window away again.
        controller.destroy();
        assertFalse(windows().contains(button));

        // Writes a real 40 by 20 JPEG and marks it as turned 90 degrees in its EXIF data, so the
        // custom image has to be read and rotated.
        File file = new File(app.getCacheDir(), "key.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The keys are spelt as the app spells them; a corrected spelling would read nothing.
        prefs.edit().putInt("icon_x", 12).putInt("icon_y", 34).putBoolean("icon_cutsomize", true)
                .putString("icon_cutsomize_path", file.getPath()).commit();
        button = start();
        assertEquals(12, params.x);
        assertEquals(34, params.y);
        // From the 40 by 20 file the key is expected to show an image 10 wide and 20 high, so the
        // EXIF turn has been applied.
        Bitmap image = ((BitmapDrawable) button.mainIcon.getDrawable()).getBitmap();
        assertEquals(10, image.getWidth());
        assertEquals(20, image.getHeight());
        controller.destroy();

        // Overwrites the image with text, so decoding must fail; the key is still expected to show
        // and go away on destroy.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }
        button = start();
        assertTrue(windows().contains(button));
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dragMovesAndStoresTheKeyButATapStoresNothing() {
        TriggerButton button = start();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The key is expected to land at the pointer less the down point: 60 minus 10 gives 50 and
        // 40 minus 10 gives 30, and both are stored.
        SettingsTest.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        SettingsTest.touch(button, MotionEvent.ACTION_MOVE, 60, 40);
        SettingsTest.touch(button, MotionEvent.ACTION_UP, 60, 40);
        assertEquals(50, params.x);
        assertEquals(30, params.y);
        assertEquals(50, prefs.getInt("icon_x", 0));
        assertEquals(30, prefs.getInt("icon_y", 0));
        // Clears the stored place so the next check can tell whether anything was written.
        prefs.edit().clear().commit();
        SettingsTest.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A slip of 9 pixels each way still counts as a tap and leaves no stored place.
        SettingsTest.touch(button, MotionEvent.ACTION_UP, 19, 19);
        assertFalse(prefs.contains("icon_x"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeyIsSizedFromTheHeight() {
        // Size 10 in landscape is expected to give a key a tenth of the screen height, the shorter
        // side there.
        prefs.edit().putString("icon_size", "10").commit();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) start().getLayoutParams();
        assertEquals(app.getResources().getDisplayMetrics().heightPixels / 10, params.width);
    }

    @Test
    public void homeOnlyTapGoesHome() {
        // Trigger action 2 is the home-only choice; the tap starts the home intent and opens no
        // panel.
        prefs.edit().putString("icon_trigger_action", "2").commit();
        tap(start());
        Intent home = nextActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, windows().size());
    }

    @Test
    public void panelShowsChosenAppsStartsOneAndCloses() {
        // Only the installed label is given, not a stored name, so the slot label comes from the
        // package manager.
        KeySetupTest.install("com.example.calc", "Calculator Pro");
        // appNum 1 selects the nine-slot panel, which also shows the third row.
        prefs.edit().putString("icon_trigger_action", "1").putString("appNum", "1")
                .putString("icon_pkg0_intent", "com.example.calc").putString("icon_pkg0_name", "com.example.calc.Main")
                .commit();
        TriggerButton button = start();
        tap(button);
        // The key plus two panel windows are expected.
        assertEquals(3, windows().size());
        // The nine-slot panel cuts the label Calculator Pro down to Calculator.
        assertEquals("Calculator", label(button, R.id.appIcon1));
        assertEquals(View.VISIBLE, button.taskLayout.findViewById(R.id.tableRow3).getVisibility());
        // Clicking the slot starts the stored package and class, then closes the panel, leaving
        // one window.
        button.taskLayout.findViewById(R.id.appIcon1).performClick();
        assertEquals(new ComponentName("com.example.calc", "com.example.calc.Main"), nextActivity().getComponent());
        assertEquals(1, windows().size());

        // A second tap on the key closes an open panel; the next tap opens it again, and a click
        // on bottomView closes it too.
        tap(button);
        tap(button);
        assertEquals(1, windows().size());
        tap(button);
        button.bottomView.performClick();
        assertEquals(1, windows().size());
    }

    @Test
    public void sixSlotPanelHidesTheExtraRowsAndNineSlotsCutWideLabelsToSix() {
        KeySetupTest.install("com.example.note", "Notizbücher");
        KeySetupTest.install("com.example.calc", "Calculator Pro");
        // No appNum is stored, so the six-slot panel is used; slot two names an activity class
        // that was never installed.
        prefs.edit().putString("icon_trigger_action", "1").putString("icon_pkg0_intent", "com.example.note")
                .putString("icon_pkg0_name", "com.example.note.Main").putString("icon_pkg1_intent", "com.example.calc")
                .putString("icon_pkg1_name", "com.example.calc.Other").commit();
        TriggerButton button = start();
        tap(button);
        assertEquals("Notizbücher", label(button, R.id.appIcon1));
        // An app whose stored class is not installed shows an empty label.
        assertEquals("", label(button, R.id.appIcon2));
        // The six-slot panel hides both the third row and the second button row.
        assertEquals(View.GONE, button.taskLayout.findViewById(R.id.tableRow3).getVisibility());
        assertEquals(View.GONE, button.taskLayout.findViewById(R.id.btnLayout2).getVisibility());
        // Closes the panel so the next tap rebuilds it with the nine-slot count read afresh.
        tap(button);
        prefs.edit().putString("appNum", "1").commit();
        tap(button);
        // In nine slots the label is cut to six characters: Notizbücher becomes Notizb.
        assertEquals("Notizb", label(button, R.id.appIcon1));
    }

    @Test
    public void recentAppsTapOpensNoPanel() {
        // With no trigger action stored the key stays on recent apps, which opens no panel and
        // starts no activity seen here.
        TriggerButton button = start();
        tap(button);
        assertFalse(button.showTask);
        assertEquals(1, windows().size());
        assertNull(nextActivity());
    }

    /**
     * Returns a hotkey view of the panel, tapping the key first only when the panel is closed, so
     * a hotkey that closed it still gets a fresh panel.
     */
    TextView hotkey(TriggerButton button, int slot) {
        if (!button.showTask) tap(button);
        return button.taskLayout.findViewById(HOTKEYS[slot]);
    }

    /**
     * Compares the top compound drawable of a hotkey with the bitmap readBitMap gives for the
     * expected image.
     */
    static boolean shows(TriggerButton button, TextView key, int image) {
        Bitmap shown = ((BitmapDrawable) key.getCompoundDrawables()[1]).getBitmap();
        return shown.sameAs(button.readBitMap(RuntimeEnvironment.getApplication(), image));
    }

    @Test
    public void hotkeysShowStateAndAct() throws Exception {
        String[] keys = {"wireless", "bt", "home", "light", "lock", "volumeUp", "volumeDown", "recentapp"};
        // Hotkey count 1 gives eight slots, filled here in the order of keys, so slot index and
        // key name line up.
        SharedPreferences.Editor edit = prefs.edit().putString("icon_trigger_action", "1").putString("hotkeyNum", "1");
        for (int i = 0; i < 8; i++) edit.putString("icon_hotkey" + i, keys[i]);
        edit.commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is turned on before the service starts so the first icon must show the on state;
        // Bluetooth is left off.
        wifi.setWifiEnabled(true);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        TriggerButton button = start();

        assertTrue(shows(button, hotkey(button, 0), R.drawable.btn_wireless_on));
        assertTrue(shows(button, hotkey(button, 1), R.drawable.btn_bt_off));
        // Toggling Wi-Fi closes the panel, and reopening it shows the off icon, so the state is
        // read each time the panel is built.
        hotkey(button, 0).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, windows().size());
        assertTrue(shows(button, hotkey(button, 0), R.drawable.btn_wireless_off));
        hotkey(button, 1).performClick();
        assertTrue(bt.isEnabled());
        hotkey(button, 2).performClick();
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        // The lock hotkey starts LockScreen with remove false, the plain lock and not the removal
        // path.
        hotkey(button, 4).performClick();
        Intent lock = nextActivity();
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
        assertFalse(lock.getBooleanExtra("remove", true));

        List<Integer> volume = new ArrayList<>();
        // Swaps the media session service for a proxy that records the fourth argument of
        // dispatchAdjustVolume, the direction each volume key sends.
        Object sessions = ReflectionHelpers.getField(MediaSessionLegacyHelper.getHelper(app), "mSessionManager");
        ReflectionHelpers.setField(sessions, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISessionManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchAdjustVolume")) volume.add((Integer) args[3]);
                    return null;
                }));
        hotkey(button, 5).performClick();
        hotkey(button, 6).performClick();
        // Volume up then down should send 1 then -1, and unlike the other hotkeys they leave the
        // panel open with three windows.
        assertEquals(List.of(1, -1), volume);
        assertEquals(3, windows().size());
        hotkey(button, 7).performClick();
        assertEquals(1, windows().size());

        // The panel reads its hotkeys when built, so changing slot 0 to 3g shows up on the next
        // open; 3g shows off and a click closes the panel.
        prefs.edit().putString("icon_hotkey0", "3g").commit();
        assertTrue(shows(button, hotkey(button, 0), R.drawable.btn_3g_off));
        hotkey(button, 0).performClick();
        assertEquals(1, windows().size());

        // The brightness dialog puts the seek bar at brightness less 30: 100 gives 70, and moving
        // it to 100 writes 130 back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        hotkey(button, 3).performClick();
        ViewGroup dialog = (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(70, ((SeekBar) dialog.getChildAt(1)).getProgress());
        ((SeekBar) dialog.getChildAt(1)).setProgress(100);
        assertEquals(130, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // Moving the bar also forces manual mode and starts RefreshScreen so the new level is
        // applied.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(RefreshScreen.class.getName(), nextActivity().getComponent().getClassName());
        ((CheckBox) dialog.getChildAt(0)).setChecked(true);
        // Ticking the check box switches the system back to automatic brightness.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

    }

    @Test
    public void lockAsksForAdminThenLocks() {
        // remove false is the plain lock request; without an active admin it must ask for one and
        // finish without locking.
        Intent intent = new Intent(app, LockScreen.class).putExtra("remove", false);
        LockScreen screen = Robolectric.buildActivity(LockScreen.class, intent).create().get();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = new ComponentName(app, DevAdminReceiver.class);
        // The request names DevAdminReceiver as the admin component.
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(screen.isFinishing());
        assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());

        // Once that admin is active, a new LockScreen locks the device and finishes.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        screen = Robolectric.buildActivity(LockScreen.class).create().get();
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshScreenAppliesTheSystemBrightness() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        RefreshScreen screen = Robolectric.buildActivity(RefreshScreen.class).create().get();
        // System brightness 128 is applied to the window as 128 divided by 255.
        assertEquals(128 / 255f, screen.getWindow().getAttributes().screenBrightness, 0.0001f);
        // Polls up to 50 times at 20 ms, about a second, because the screen is expected to finish
        // on its own after a delay.
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) Thread.sleep(20);
        assertTrue(screen.isFinishing());
    }
}
