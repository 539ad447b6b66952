/*
 * Exercises the two preference fragments in MainActivity, one for the proximity sensor and one for
 * utilities, by clicking or setting preferences and checking what follows: stored values, service
 * start intents and their extras, dialogs, toasts, broadcasts and started activities. The @Before
 * method builds the activity with a fake proximity sensor, idles the main looper and drains the
 * service starts the launch queued. That way, getNextStartedService in each test sees only intents
 * its own actions caused. The click helper idles after each click, so work the click posts has run
 * before any assertion.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.ImageView;

import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.customui.MultiSelectListAppsPreference;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.R;
import com.solteno.service.SmartScreenAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity main;
    /**
     * Both fragments are looked up by their container ids in the activity layout, after setup has
     * attached them.
     */
    private PreferenceFragmentCompat proximity;
    private PreferenceFragmentCompat utility;

    @Before
    public void startMainScreen() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the activity is built, so the screen starts with a proximity
        // sensor; one test removes it afterwards.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        proximity = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.proximitySensorSettingsFragment);
        utility = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.utilitySettingsFragment);
        idle();
        // Each getNextStartedService call removes one intent from the queue, so the empty loop
        // body drains it.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services that the start asked for
        }
    }

    private static void idle() {
        // Runs every task due now without moving the clock, unlike idleFor in ServiceTest.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        idle();
    }

    @Test
    public void proximityWithoutSensorToastsAndTurnsOff() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor disappears after the screen is built. Clicking twice means one of the two
        // clicks asks to turn the switch on, whatever its starting state. It ends off, with the
        // no-support toast.
        shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        click(proximity, "proximitySensorEnable");
        click(proximity, "proximitySensorEnable");
        assertFalse(prefs.getBoolean("proximitySensorEnable", true));
        assertEquals(app.getString(R.string.do_not_support_proximity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensorSwitchesReachTheService() {
        click(proximity, "turnOff");
        click(proximity, "turnOn");
        // Started services queue in order, so the first intent comes from the turnOff click and
        // carries true, and the second carries false.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SmartScreenAccessibilityService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("extraProximitySensor", false));
        intent = shadowOf(app).getNextStartedService();
        assertFalse(intent.getBooleanExtra("extraProximitySensor", true));
        click(proximity, "showFloatingButton");
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("EXTRA_SHOW_FLOATING", false));
    }

    @Test
    public void coverAndNoneCoverExcludeEachOtherAndNoneCoverShowsItsAnimation() {
        click(proximity, "optimizationNoneCover");
        // Turning on none-cover unchecks cover and asks the service to enable the sensor. It also
        // opens a help dialog whose image background animation is already running.
        assertFalse(((SwitchPreference) proximity.findPreference("optimizationCover")).isChecked());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("EXTRA_ENABLE_SENSOR", false));
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        ImageView image = help.findViewById(R.id.imageView);
        assertTrue(((AnimationDrawable) image.getBackground()).isRunning());
        // The exclusion works both ways: turning cover on unchecks none-cover.
        click(proximity, "optimizationCover");
        assertFalse(((SwitchPreference) proximity.findPreference("optimizationNoneCover")).isChecked());
    }

    @Test
    public void pocketShowsItsDialog() {
        click(proximity, "optimizationPocket");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void modesApplyTheirPresets() {
        ((ListPreference) proximity.findPreference("listChooseMode")).setValue("1");
        // setValue alone, with no click, is enough for the preset to be written into the other
        // preferences. Mode 1 gives a 2000 ms off timeout plus disableInLandscape, and mode 2
        // gives 500 ms.
        assertEquals("2000", prefs.getString("timeOutOff", ""));
        assertTrue(prefs.getBoolean("disableInLandscape", false));
        ((ListPreference) proximity.findPreference("listChooseMode")).setValue("2");
        assertEquals("500", prefs.getString("timeOutOff", ""));
        ((ListPreference) proximity.findPreference("listChooseMode")).setValue("0");
        // After mode 0 the off timeout still reads 500.
        assertEquals("500", prefs.getString("timeOutOff", ""));
    }

    @Test
    public void timeoutSummariesShowSecondsOrOff() {
        ((ListPreference) proximity.findPreference("timeOutOn")).setValue("1500");
        ((ListPreference) proximity.findPreference("timeOutOff")).setValue("8668");
        // The summaries update from setValue alone. The value is in milliseconds and shown as
        // seconds, so 1500 reads "1.5s"; the off value shown here reads "Off".
        assertEquals("Turn on after 1.5s", proximity.findPreference("timeOutOn").getSummary().toString());
        assertEquals("Turn off after Off", proximity.findPreference("timeOutOff").getSummary().toString());
    }

    @Test
    public void exceptSelectionIsStoredAsCountAndItems() {
        // The set is written straight into SharedPreferences, not through the picker, and the
        // count and indexed keys still appear, so the conversion follows a preference change.
        prefs.edit().putStringSet("multiExceptSelectList", new HashSet<>(Arrays.asList("a.b", "c.d"))).commit();
        assertEquals(2, prefs.getInt("exceptListCount", 0));
        assertEquals(new HashSet<>(Arrays.asList("a.b", "c.d")),
                new HashSet<>(Arrays.asList(prefs.getString("exceptListSelected0", ""), prefs.getString("exceptListSelected1", ""))));
        prefs.edit().putStringSet("multiExceptSelectList", new HashSet<String>()).commit();
        // Writing an empty set leaves the count at 2, so nothing in the stored items is cleared.
        assertEquals(2, prefs.getInt("exceptListCount", 0));
    }

    @Test
    public void exceptListWithoutUsageAccessAsksForIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is set to ignored, so the except-list click shows the request dialog;
        // declining it turns the switch back off.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        click(proximity, "exceptList");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("exceptList", true));
    }

    @Test
    public void appPickerListsLaunchableAppsByLabel() throws Exception {
        PackageManager pm = app.getPackageManager();
        for (String name : new String[]{"Zoom", "Alarm", "Hidden"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "app." + name.toLowerCase();
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(pm).installPackage(info);
            // Hidden is installed without a launcher activity, so it must not appear in the
            // picker.
            if (!name.equals("Hidden")) {
                ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Main");
                shadowOf(pm).addActivityIfNotPresent(launcher);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(pm).addIntentFilterForActivity(launcher, filter);
            }
        }
        prefs.edit().putBoolean("switchEnable", true).putBoolean("exceptList", true).commit();
        MultiSelectListAppsPreference picker = new MultiSelectListAppsPreference(main);
        // Entries are loaded off the main thread, so this polls for up to 500 rounds of 10 ms,
        // about 5 s, and idles each round so results posted back to the main looper land.
        for (int i = 0; i < 500 && picker.getEntries() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        List<CharSequence> labels = Arrays.asList(picker.getEntries());
        // Labels are sorted, so Alarm comes before Zoom. Each entry value is the package name at
        // the same index.
        assertTrue(labels.indexOf("Alarm") >= 0 && labels.indexOf("Alarm") < labels.indexOf("Zoom"));
        assertFalse(labels.contains("Hidden"));
        assertEquals("app.zoom", picker.getEntryValues()[labels.indexOf("Zoom")]);
    }

    @Test
    public void shortcutIsReplacedAndPointsAtTurnOffScreen() {
        click(utility, "createShortcut");
        ((EditTextPreference) utility.findPreference("createShortcut")).setText("Lock");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent uninstall = broadcasts.get(broadcasts.size() - 2);
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", uninstall.getAction());
        assertEquals("Screen off", uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Lock", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(TurnOffScreenActivity.class.getName(),
                ((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
    }

    @Test
    public void clearViewAsksForWriteSettings() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is set to errored, so the click shows a dialog. Its positive
        // button starts the system screen for that permission for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        click(utility, "showClearView");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void doubleTapAsksForAccessibility() {
        click(utility, "optimizationDoubleTap");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("optimizationDoubleTap", true));
    }

    @Test
    public void sleepWindowStoresSummariesAndAlarms() {
        // With nothing stored, the start time reads 22:00.
        assertEquals("22:00", utility.findPreference("chooseStartTime").getSummary().toString());
        prefs.edit().putInt("hourStopTime", 7).putInt("minuteStopTime", 5).commit();
        // Writing the preferences directly updates the summary. The minute is padded to two digits
        // and the hour is not, so 7 and 5 give "7:05".
        assertEquals("7:05", utility.findPreference("chooseStopTime").getSummary().toString());
        click(utility, "sleepTimeEnable");
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("extraSetSleepTime", false));
    }

    @Test
    public void languageRestartsTheMainScreenInTheChosenLanguage() {
        ((ListPreference) utility.findPreference("changeLanguage")).setValue("fr");
        // Choosing a language finishes the current screen and starts MainActivity again. Building
        // an activity from that intent shows the French app name.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Écran Malin", again.getString(R.string.app_name));
    }
}
