/*
 * Drives the main settings screen, AssistKeyActivity, and the parts around it: boot start,
 * removal, image picking, icon size and transparency, and the long press on the key. Tests seed
 * the default shared preferences, open the screen, click rows through click() as a user would, and
 * read the services and activities it asked for from the shadow application's queues. Each queue
 * call consumes one entry, so a test that starts with the key enabled first drains the start made
 * on opening. touch() is shared with KeyServiceTest to feed events straight to the key view.
 */
package shaw.assistkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import com.google.android.gms.ads.AdView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 1 to 9: the settings screen, boot start and the long press. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    AssistKeyActivity open() {
        AssistKeyActivity activity = Robolectric.setupActivity(AssistKeyActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the preference's row in the list, as a user does. */
    static void click(AssistKeyActivity activity, String key) {
        // Finds the row by preference key in the list adapter and clicks it there, so the screen's
        // own click handling runs; fails if no row has that key.
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                return;
            }
        fail("no row " + key);
    }

    void assertKeyService(Intent intent) {
        assertEquals(KeyService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void opensWithSummariesBannerAndStartsTheEnabledKey() {
        // service_enable true means opening the screen should start the key; the size and path
        // seed the summaries.
        prefs.edit().putBoolean("service_enable", true).putString("icon_size", "10")
                .putString("icon_cutsomize_path", "/sdcard/key.png").commit();
        ActivityController<AssistKeyActivity> screen = Robolectric.buildActivity(AssistKeyActivity.class).setup();
        AssistKeyActivity activity = screen.get();
        for (String key : new String[] {"service_enable", "service_boot", "longPressEnable", "icon_pkg_category",
                "icon_size", "icon_transparent", "icon_cutsomize", "icon_cutsomize_path", "rating", "service_remove"})
            assertNotNull(key, activity.findPreference(key));
        // Size 10 is expected to read Small, and the unset transparency reads Light.
        assertEquals("Small", activity.findPreference("icon_size").getSummary());
        assertEquals("Light", activity.findPreference("icon_transparent").getSummary());
        assertEquals("/sdcard/key.png", activity.findPreference("icon_cutsomize_path").getSummary());
        View banner = banner(activity);
        assertTrue(banner instanceof AdView);
        assertKeyService(shadowApp.getNextStartedService());
        // Recreating the activity must build a new banner view.
        assertNotSame(banner, banner(screen.recreate().get()));
    }

    /**
     * The banner is taken as the first child of the last layout under the content view.
     */
    static View banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((LinearLayout) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void runningKeyIsNotStartedAgainAndADisabledKeyIsNotRestarted() {
        // Reports KeyService as already running, so opening the screen with the key enabled starts
        // nothing more.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, KeyService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(java.util.List.of(running));
        prefs.edit().putBoolean("service_enable", true).commit();
        AssistKeyActivity activity = open();
        assertNull(shadowApp.getNextStartedService());
        // With the key disabled, a size change only updates the summary, here 12 to Tiny, and
        // neither stops nor starts the service.
        prefs.edit().putBoolean("service_enable", false).commit();
        ((ListPreference) activity.findPreference("icon_size")).setValue("12");
        assertEquals("Tiny", activity.findPreference("icon_size").getSummary());
        assertNull(shadowApp.getNextStoppedService());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void keySwitchStartsAndStopsTheService() {
        AssistKeyActivity activity = open();
        assertNull(shadowApp.getNextStartedService());
        // Each click flips the stored switch; on starts the service, off stops it.
        click(activity, "service_enable");
        assertTrue(prefs.getBoolean("service_enable", false));
        assertKeyService(shadowApp.getNextStartedService());
        click(activity, "service_enable");
        assertFalse(prefs.getBoolean("service_enable", true));
        assertKeyService(shadowApp.getNextStoppedService());
    }

    @Test
    public void bootStartsTheKeyOnlyWhenAsked() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The boot receiver must be declared; with service_boot unset, a boot broadcast starts
        // nothing.
        assertTrue(shadowApp.hasReceiverForIntent(boot));
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());
        prefs.edit().putBoolean("service_boot", true).commit();
        // Even with service_boot on, a screen-on intent is ignored.
        new BootService().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowApp.getNextStartedService());
        // Both the standard boot action and QUICKBOOT_POWERON start the key, one start each.
        app.sendBroadcast(boot);
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        shadowOf(Looper.getMainLooper()).idle();
        assertKeyService(shadowApp.getNextStartedService());
        assertKeyService(shadowApp.getNextStartedService());
    }

    @Test
    public void removeStopsTheKeyDropsAdminAndOpensAppDetails() {
        prefs.edit().putBoolean("service_enable", true).commit();
        AssistKeyActivity activity = open();
        // Drains the start made on opening so the next queue read sees only what removal does.
        shadowApp.getNextStartedService();
        // Removal turns the switch off in preferences and on screen, stops the service, and starts
        // LockScreen with remove true.
        click(activity, "service_remove");
        assertFalse(prefs.getBoolean("service_enable", true));
        assertFalse(((CheckBoxPreference) activity.findPreference("service_enable")).isChecked());
        assertKeyService(shadowApp.getNextStoppedService());
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("remove", false));

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DevAdminReceiver.class);
        // With the admin active, the remove-mode LockScreen drops it, opens the app details for
        // this package and finishes.
        shadowOf(dpm).setActiveAdmin(admin);
        LockScreen screen = Robolectric.buildActivity(LockScreen.class, lock).create().get();
        assertFalse(dpm.isAdminActive(admin));
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:shaw.assistkey"), details.getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rateOpensTheMarket() {
        AssistKeyActivity activity = open();
        click(activity, "rating");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=shaw.assistkey"), market.getData());
    }

    @Test
    public void pickedImagePathIsStoredShownAndRestartsTheKey() {
        prefs.edit().putBoolean("service_enable", true).commit();
        AssistKeyActivity activity = open();
        shadowApp.getNextStartedService();
        Preference path = activity.findPreference("icon_cutsomize_path");
        ShadowActivity shadow = shadowOf(activity);

        click(activity, "icon_cutsomize_path");
        Intent pick = shadow.getNextStartedActivity();
        // Choosing the image path opens a picker over external images.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri image = Uri.parse("content://gallery/7");
        // A content URI is resolved through a cursor whose _data column holds the file path that
        // gets stored.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(java.util.Arrays.asList("_id", "_data"));
        row.setResults(new Object[][] {{7, "/sdcard/DCIM/key.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(image, row);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("/sdcard/DCIM/key.jpg", prefs.getString("icon_cutsomize_path", null));
        assertEquals("/sdcard/DCIM/key.jpg", path.getSummary());
        // A new path restarts the key: one stop then one start.
        assertKeyService(shadowApp.getNextStoppedService());
        assertKeyService(shadowApp.getNextStartedService());

        // A file URI is stored by its path directly.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/k.png")));
        assertEquals("/sdcard/k.png", prefs.getString("icon_cutsomize_path", null));
        assertEquals("/sdcard/k.png", path.getSummary());

        // A result without data leaves the stored path alone and sets the summary to error.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("error", path.getSummary());
        assertEquals("/sdcard/k.png", prefs.getString("icon_cutsomize_path", null));
    }

    @Test
    public void sizeAndTransparencyChangesRestartTheKeyWhichAppliesThem() {
        prefs.edit().putBoolean("service_enable", true).commit();
        AssistKeyActivity activity = open();
        shadowApp.getNextStartedService();
        ((ListPreference) activity.findPreference("icon_size")).setValue("6");
        assertEquals("Large", activity.findPreference("icon_size").getSummary());
        assertKeyService(shadowApp.getNextStoppedService());
        assertKeyService(shadowApp.getNextStartedService());
        ((ListPreference) activity.findPreference("icon_transparent")).setValue("7");
        assertEquals("Strong", activity.findPreference("icon_transparent").getSummary());
        assertKeyService(shadowApp.getNextStartedService());

        // A new service applies both: a square of the shorter screen side over 6, and image alpha
        // 210.
        KeyService service = Robolectric.buildService(KeyService.class).create().get();
        int shorter = Math.min(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.btn.getLayoutParams();
        assertEquals(shorter / 6, params.width);
        assertEquals(shorter / 6, params.height);
        assertEquals(210, service.btn.mainIcon.getImageAlpha());
    }

    @Test
    public void panelSetupOpensKeySetup() {
        AssistKeyActivity activity = open();
        click(activity, "icon_pkg_category");
        assertEquals(KeySetup.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static void touch(TriggerButton button, int action, float x, float y) {
        // Uses the same down and event time and no meta state, and dispatches to the key view
        // directly instead of through a window.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void longPressMovesTheKeyOnlyAfterTheHold() {
        // With the long press on, the key at 40 by 300 must not move or store a place on a drag
        // that starts at once.
        prefs.edit().putBoolean("longPressEnable", true).putInt("icon_x", 40).putInt("icon_y", 300).commit();
        TriggerButton button = Robolectric.buildService(KeyService.class).create().get().btn;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 100, 100);
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(40, params.x);
        assertEquals(40, prefs.getInt("icon_x", 0));
        assertEquals(300, prefs.getInt("icon_y", 0));

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding 500 ms makes the press count: the vibrator runs 100 ms and a move to 100 puts
        // the key at 100 minus 10, 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        touch(button, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(90, params.x);

        // With the long press off, a drag moves the key at once: 60 minus 10 gives 50.
        prefs.edit().putBoolean("longPressEnable", false).commit();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 10);
        assertEquals(50, params.x);
    }
}
