/*
 * Robolectric tests of the MIUI path, where the app works through MainActivityMiUi and
 * SmartScreenWallpaperService. They cover launch routing and the switch, a wallpaper blur
 * finishing after the screen closes, the mail fallback, proximity locking, the floating bubble and
 * the sleep-time alarms. Every test runs after onMiUiWithAdmin, which sets the MIUI version
 * property read by PrefHelper.isMiUi, an active device admin, an interactive screen and the enable
 * switch. LiveWallpaperShadow answers WallpaperManager calls from static fields that a test fills.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;

import com.solteno.floating.BubbleLayout;
import com.solteno.floating.BubbleTrashLayout;
import com.solteno.intro.SplashActivity;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivityMiUi;
import com.solteno.sensorsforconverpro.R;
import com.solteno.service.SmartScreenWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiUiTest {
    // Robolectric 4.18.1's own WallpaperManager shadow needs a class that SDK 35 lacks; this one
    // only tells which live wallpaper is set and hands out the picture a test gives it
    // (robolectric.properties gives it to every test).
    @Implements(WallpaperManager.class)
    public static class LiveWallpaperShadow {
        /**
         * These fields are static because Robolectric creates the shadow instance itself; tests
         * set them directly, and the Resetter clears them between tests so no value carries over.
         */
        static android.app.WallpaperInfo info;
        static Drawable drawable;

        @Implementation
        protected android.app.WallpaperInfo getWallpaperInfo() {
            // Null means no live wallpaper is set.
            return info;
        }

        @Implementation
        protected Drawable getDrawable() {
            return drawable;
        }

        @Resetter
        public static void reset() {
            info = null;
            drawable = null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

    @Before
    public void onMiUiWithAdmin() {
        // Overriding this property makes the reflective lookup in PrefHelper.isMiUi find a
        // non-empty version.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V10");
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
        // The screen is reported as on and the enable switch is stored as true before any activity
        // or service starts.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        prefs.edit().putBoolean("switchEnable", true).commit();
    }

    @Test
    public void launcherOpensTheMiUiScreenWhoseSwitchStartsTheWallpaperService() throws Exception {
        // The service's manifest entry, read with its meta-data, builds a WallpaperInfo so that
        // the app's own live wallpaper appears to be set.
        android.content.pm.ResolveInfo service = app.getPackageManager().resolveService(
                new Intent(app, SmartScreenWallpaperService.class), android.content.pm.PackageManager.GET_META_DATA);
        LiveWallpaperShadow.info = new android.app.WallpaperInfo(app, service);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // With the MIUI property set, the splash routes to MainActivityMiUi rather than
        // MainActivity.
        assertEquals(MainActivityMiUi.class.getName(), next.getComponent().getClassName());
        MainActivityMiUi main = Robolectric.buildActivity(MainActivityMiUi.class, next).setup().get();
        SwitchCompat enable = main.findViewById(R.id.switchEnable);
        // Two clicks return the switch to its starting state; draining the started-service list
        // between them leaves only the start caused by the second click to be read.
        enable.performClick();
        while (shadowOf(app).getNextStartedService() != null) {
            // the starts of onCreate, onStart and onResume
        }
        enable.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmartScreenWallpaperService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extraStopEverything", false));
    }

    @Test
    public void headerBlurDoneAfterTheScreenIsClosedIsDropped() {
        LiveWallpaperShadow.drawable = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        List<Runnable> background = new ArrayList<>();
        // AsyncTask background work is collected here rather than run, so it can be finished after
        // the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The activity runs its whole lifecycle to destroyed before any collected blur job runs.
        Robolectric.buildActivity(MainActivityMiUi.class).setup().pause().stop().destroy();
        background.forEach(Runnable::run);
        // a blur that still reached the closed screen would throw here, loading into it
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mailWithoutAMailAppTellsSo() {
        MainActivityMiUi main = Robolectric.buildActivity(MainActivityMiUi.class).setup().get();
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, as on a device without a mail app.
        shadowOf(app).checkActivities(true);
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_email)));
        // The handler reports the item as handled and shows a toast rather than failing.
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearReadingLocks() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Adding the sensor makes hasProximitySensor see one.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        // The delay is stored as the string 500 under timeOutOff, not as an int.
        prefs.edit().putBoolean("proximitySensorEnable", true).putBoolean("turnOff", true)
                .putBoolean("optimizationCover", true).putString("timeOutOff", "500").commit();
        SmartScreenWallpaperService service = Robolectric.buildService(SmartScreenWallpaperService.class).create().get();
        service.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        // A reading of 5 followed by 0 moves the sensor from far to near.
        service.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        // Advancing the clock by 600 ms passes the 500 ms delay, after which the device must be
        // locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void bubbleReleaseLocksAndItsRemovalIsStored() {
        prefs.edit().putBoolean("showFloatingButton", true).commit();
        // Because showFloatingButton is on, create() alone sets up the bubble and trash windows;
        // idling lets them attach.
        Robolectric.buildService(SmartScreenWallpaperService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        BubbleLayout bubble = ServiceTest.window(BubbleLayout.class);
        BubbleTrashLayout trash = ServiceTest.window(BubbleTrashLayout.class);
        // A tap, with down and up at the same point, locks the device.
        ServiceTest.touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        ServiceTest.touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(keyguard.isKeyguardLocked());

        ServiceTest.touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging brings the trash into view; idling lays out its icon so the icon's position can
        // be read.
        ServiceTest.touch(bubble, MotionEvent.ACTION_MOVE, 200, 300);
        shadowOf(Looper.getMainLooper()).idle();
        View icon = trash.getChildAt(0);
        int[] at = new int[2];
        icon.getLocationOnScreen(at);
        // Releasing over the centre of the icon removes the bubble, which stores
        // showFloatingButton as false.
        ServiceTest.touch(bubble, MotionEvent.ACTION_UP, at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f);
        assertFalse(prefs.getBoolean("showFloatingButton", true));
    }

    @Test
    public void sleepTimeSetsTwoDailyAlarms() {
        ServiceController<SmartScreenWallpaperService> controller =
                Robolectric.buildService(SmartScreenWallpaperService.class).create();
        // startCommand passes flags 0 and start id 1; the extraSetSleepTime extra makes the
        // service schedule its two daily alarms.
        controller.withIntent(new Intent().putExtra("extraSetSleepTime", true)).startCommand(0, 1);
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
