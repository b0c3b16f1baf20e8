/*
 * Drives the panel setup screen, KeySetup, which edits the trigger action, the app and hotkey slot
 * counts and what each slot holds. Tests open it through open(), which idles the main looper so
 * posted setup work finishes, then act on its rows through choose(), which clicks a row's button
 * and picks from the dialog it raises, or through picker(), which reaches the list of a slot's
 * chooser dialog. Every choice is checked both in the default shared preferences and in the views.
 * install() is shared with KeyServiceTest so both can add launcher apps the package manager will
 * report.
 */
package shaw.assistkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 14: the panel setup screen. */
@RunWith(RobolectricTestRunner.class)
public class KeySetupTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Installs a launcher activity PKG.Main labelled LABEL. */
    static void install(String pkg, String label) {
        // Builds an exported activity named pkg.Main with a fixed label, then gives it a MAIN and
        // LAUNCHER filter so launcher queries return it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    KeySetup open() {
        // Setup runs create through resume; the idle then runs whatever it posted to the main
        // looper.
        KeySetup setup = Robolectric.setupActivity(KeySetup.class);
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    /** Clicks the button of row ROW and picks item WHICH of the dialog it opens. */
    static void choose(KeySetup setup, int row, int which) {
        // The rows hang off the parent of appList: row 0 is the trigger action, row 1 the app slot
        // count, row 2 the hotkey count.
        LinearLayout root = (LinearLayout) setup.appList.getParent();
        ((ViewGroup) root.getChildAt(row)).getChildAt(0).performClick();
        // Picks an item of the latest alert dialog, then idles the looper so its effect has
        // reached the preferences and views.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the latest plain dialog, a slot's picker. */
    static ListView picker() {
        // Slot choosers are plain dialogs whose content has the list as its first child.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void triggerActionIsStoredShownAndHidesOrShowsTheSlots() {
        KeySetup setup = open();
        String[] labels = {"Recent apps", "Apps chosen here", "Home only"};
        // Only the apps-chosen-here choice, item 1, shows the slot count controls and both grids;
        // the others hide all six.
        int[] shown = {View.GONE, View.VISIBLE, View.GONE};
        // Starts with 1 so the first pass turns the views visible and the later passes must hide
        // them again.
        for (int which : new int[] {1, 0, 2}) {
            choose(setup, 0, which);
            assertEquals(String.valueOf(which), prefs.getString("icon_trigger_action", null));
            assertEquals(labels[which], setup.actionText.getText().toString());
            for (View view : new View[] {setup.appNumBtn, setup.appNumText, setup.hotkeyNumBtn,
                    setup.hotkeyNumText, setup.appList, setup.hotkeyList})
                assertEquals(shown[which], view.getVisibility());
        }
    }

    @Test
    public void appSlotCountRebuildsTheGridKeepingStoredApps() {
        // Stores slot 2 ahead of time to check that rebuilding the grid keeps what is stored.
        prefs.edit().putString("icon_trigger_action", "1").putString("icon_pkg2", "Calc")
                .putString("icon_pkg2_intent", "com.calc").putString("icon_pkg2_name", "com.calc.Main").commit();
        KeySetup setup = open();
        // With no appNum stored the grid has 6 slots; item 1 stores appNum 1 and shows 9.
        assertEquals(6, setup.appList.getAdapter().getCount());
        choose(setup, 1, 1);
        assertEquals("1", prefs.getString("appNum", null));
        assertEquals("9", setup.appNumText.getText().toString());
        assertEquals(9, setup.appList.getAdapter().getCount());
        choose(setup, 1, 0);
        assertEquals("0", prefs.getString("appNum", null));
        assertEquals(6, setup.appList.getAdapter().getCount());
        // After going back to 6, slot 2 still holds the stored package and name.
        assertEquals("com.calc", setup.appInfos.get(2).getPkgClass());
        assertEquals("Calc", setup.appInfos.get(2).getLabel());
    }

    @Test
    public void hotkeyCountRebuildsTheGrid() {
        // Only slot 1 is stored, so the other slots keep their defaults.
        prefs.edit().putString("icon_trigger_action", "1").putString("icon_hotkey1", "bt").commit();
        KeySetup setup = open();
        choose(setup, 2, 1);
        assertEquals("1", prefs.getString("hotkeyNum", null));
        // Hotkey count item 1 gives 8 slots and item 0 gives 4; slot 1 reads the stored bt and
        // unfilled slot 7 is expected to be home.
        assertEquals(8, setup.hotkeyList.getAdapter().getCount());
        assertEquals("bt", setup.hotkeyList.getAdapter().getItem(1));
        assertEquals("home", setup.hotkeyList.getAdapter().getItem(7));
        choose(setup, 2, 0);
        assertEquals("0", prefs.getString("hotkeyNum", null));
        assertEquals(4, setup.hotkeyList.getAdapter().getCount());
    }

    @Test
    public void appPickedForASlotIsStoredAndShown() {
        install("com.example.calc", "Calculator");
        install("com.example.notes", "Notes");
        prefs.edit().putString("icon_trigger_action", "1").commit();
        KeySetup setup = open();
        // Picks the fifth app slot of the grid, so the stored keys carry index 4.
        Button slot = (Button) setup.appList.getChildAt(4).findViewById(R.id.pkgButton);
        slot.performClick();
        ListView list = picker();
        int notes = -1;
        // The order of launcher apps is not fixed, so the position of the notes app is found by
        // package name in PackageInfoList.
        for (int i = 0; i < list.getCount(); i++)
            if ("com.example.notes".equals(setup.PackageInfoList.get(i).activityInfo.packageName)) notes = i;
        assertTrue(list.getCount() >= 2);
        list.performItemClick(null, notes, notes);
        // One pick writes three keys: the label, the package as the intent key, and the activity
        // class as the name key.
        assertEquals("Notes", prefs.getString("icon_pkg4", null));
        assertEquals("com.example.notes", prefs.getString("icon_pkg4_intent", null));
        assertEquals("com.example.notes.Main", prefs.getString("icon_pkg4_name", null));
        assertEquals("Notes", slot.getText().toString());

        // A fresh screen must read the stored label back into slot 4.
        KeySetup again = open();
        assertEquals("Notes", ((TextView) again.appList.getChildAt(4).findViewById(R.id.pkgButton)).getText().toString());
    }

    @Test
    public void hotkeyPickedForASlotIsStored() {
        prefs.edit().putString("icon_trigger_action", "1").commit();
        KeySetup setup = open();
        ImageButton slot = (ImageButton) setup.hotkeyList.getChildAt(2);
        slot.performClick();
        ListView list = picker();
        // The hotkey chooser lists nine choices ending with recentapp; item 4 is light with an
        // image shown beside its text.
        assertEquals(9, list.getCount());
        assertEquals("recentapp", list.getItemAtPosition(8));
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("light", ((TextView) row.findViewById(R.id.pkgtextView)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.pkgimageView)).getDrawable());
        list.performItemClick(null, 4, 4);
        assertEquals("light", prefs.getString("icon_hotkey2", null));
    }
}
