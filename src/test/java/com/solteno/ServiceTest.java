/*
 * Drives SmartScreenAccessibilityService under Robolectric and checks its lock, wake, overlay,
 * notification and alarm behaviour through shadows instead of real hardware. Every test starts
 * from the state the @Before method builds: TurnOffReceiver as an active device admin, one fake
 * proximity sensor, an interactive screen, and preferences that enable the switch, turning on,
 * turning off and cover handling with a 1000 ms off timeout. Tests feed distance readings through
 * sense, accessibility events through onAccessibilityEvent and touches through dispatched
 * MotionEvents. They then move the main looper's clock with advance so posted delays run, and read
 * the outcome from the keyguard, the latest wake lock, started intents, windows or alarms.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.solteno.floating.BubbleLayout;
import com.solteno.floating.BubbleTrashLayout;
import com.solteno.receiver.SensorBroadcastReceiver;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.service.SmartScreenAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The tests never see a lock call directly; isKeyguardLocked turning true is how they detect
     * that the service locked the screen.
     */
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private Sensor proximity;

    @Before
    public void adminAndSensor() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Every lock assertion runs with TurnOffReceiver already registered as an active admin.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Adding the sensor to the shadow SensorManager is what lets a default-sensor lookup for
        // TYPE_PROXIMITY find it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        // The screen starts on; the wake tests switch it off later so that an uncovered reading
        // has a screen to wake.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // The timeouts are stored as strings in milliseconds. commit writes them synchronously, so
        // the service already sees them when it is created. With timeOutOff at "1000", the first
        // test shows the lock landing between 900 and 1100 ms.
        prefs.edit().putBoolean("switchEnable", true).putBoolean("proximitySensorEnable", true).putBoolean("turnOn", true)
                .putBoolean("turnOff", true).putBoolean("optimizationCover", true).putString("timeOutOff", "1000")
                .putString("timeOutOn", "0").commit();
    }

    private SmartScreenAccessibilityService start() {
        // Runs only onCreate; tests that need onStartCommand build their own ServiceController.
        return Robolectric.buildService(SmartScreenAccessibilityService.class).create().get();
    }

    private void sense(SmartScreenAccessibilityService service, float distance) {
        // Calls onSensorChanged directly instead of going through SensorManager, so the reading
        // arrives whether or not the service registered a listener. values[0] carries the
        // distance.
        service.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{distance}).build());
    }

    private static void advance(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due.
        // Delays the service posts only fire through this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void coveredLocksAfterTimeOutOffAndUncoveredWakes() {
        SmartScreenAccessibilityService service = start();
        // A far reading comes first, so the covered reading that follows is a change from
        // uncovered to covered.
        sense(service, 5);
        sense(service, 0);
        // At 900 ms the 1000 ms timeOutOff has not passed yet; another 200 ms brings the total to
        // 1100 ms, past it.
        advance(900);
        assertFalse(keyguard.isKeyguardLocked());
        advance(200);
        assertTrue(keyguard.isKeyguardLocked());
        // The screen now reports as off, so the next far reading is a wake case. timeOutOn is "0",
        // so idling 10 ms is enough for the wake to run, which shows up as a held wake lock.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        sense(service, 5);
        advance(10);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static void tilt(SensorManager sensors, Sensor accelerometer, float y) {
        // Unlike sense, this goes through the SensorManager listeners, so it only reaches the
        // service if the service is registered for the accelerometer. y near -9.8 points gravity
        // down the screen's y axis, which means upside down; +9.8 means upright.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, y, 0}).build(), accelerometer);
    }

    @Test
    public void pocketModeFollowsTheOrientationAgainAfterTheSensorIsSwitchedBackOn() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        prefs.edit().putBoolean("optimizationPocket", true).commit();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        ServiceController<SmartScreenAccessibilityService> controller =
                Robolectric.buildService(SmartScreenAccessibilityService.class).create();
        // The upside-down reading arrives while the sensor is still on. Starts 1 and 2 then switch
        // the proximity sensor off and back on. The wake lock that follows the upright tilt shows
        // that pocket mode uses the reading taken after re-enabling.
        tilt(sensors, accelerometer, -9.8f);
        controller.withIntent(new Intent().putExtra("extraProximitySensor", false)).startCommand(0, 1);
        controller.withIntent(new Intent().putExtra("extraProximitySensor", true)).startCommand(0, 2);
        tilt(sensors, accelerometer, 9.8f);
        sense(controller.get(), 5);
        sense(controller.get(), 5);
        advance(10);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void uncoveringBeforeTheTimeoutCancelsTheLock() {
        SmartScreenAccessibilityService service = start();
        sense(service, 5);
        sense(service, 0);
        // Uncovering at 300 ms, well inside the 1000 ms timeout, is followed by 2000 ms of idle;
        // the screen stays unlocked, so the pending lock was dropped.
        advance(300);
        sense(service, 5);
        advance(2000);
        assertFalse(keyguard.isKeyguardLocked());
    }

    @Test
    public void unreadableTimeoutWaits500() {
        // "soon" cannot be read as a number. The lock then lands between 400 and 600 ms, which
        // matches a 500 ms default.
        prefs.edit().putString("timeOutOff", "soon").commit();
        SmartScreenAccessibilityService service = start();
        sense(service, 5);
        sense(service, 0);
        advance(400);
        assertFalse(keyguard.isKeyguardLocked());
        advance(200);
        assertTrue(keyguard.isKeyguardLocked());
    }

    private void enableAccessibility() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The platform stores the enabled services as a colon-separated list; another entry is put
        // first so that this service is not the only or first item.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/x.Y:" + app.getPackageName() + "/" + SmartScreenAccessibilityService.class.getName());
    }

    /**
     * Only the package name and event time vary between tests, so these are the only fields set.
     */
    private static AccessibilityEvent event(int type, String packageName, long time) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setEventTime(time);
        return event;
    }

    @Test
    public void appInTheExceptListBlocksTheLock() {
        enableAccessibility();
        // The except list is stored as a count plus indexed keys, the same form SettingsTest
        // checks the app picker writing.
        prefs.edit().putBoolean("exceptList", true).putInt("exceptListCount", 2).putString("exceptListSelected0", "x.y")
                .putString("exceptListSelected1", "com.game").commit();
        SmartScreenAccessibilityService service = start();
        // The window change makes com.game the foreground app; then 1500 ms of covering, past the
        // 1000 ms timeout, still does not lock.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.game", 1));
        sense(service, 5);
        sense(service, 0);
        advance(1500);
        assertFalse(keyguard.isKeyguardLocked());
        // Once another package is in front, the same cover sequence locks.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.other", 2));
        sense(service, 5);
        sense(service, 0);
        advance(1500);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void twoLauncherClicksWithin230msLock() {
        prefs.edit().putBoolean("optimizationDoubleTap", true).commit();
        SmartScreenAccessibilityService service = start();
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.launcher3", 5000));
        // These clicks are 300 ms apart, which is over 230, so there is no lock. The next one
        // comes 180 ms after 5300, which is within 230, and locks.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.launcher3", 5300));
        advance(10);
        assertFalse(keyguard.isKeyguardLocked());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.launcher3", 5480));
        advance(10);
        assertTrue(keyguard.isKeyguardLocked());
    }

    // The last window of the given type that the app has added, or null.
    static <T extends View> T window(Class<T> type) {
        T found = null;
        // The views come from the process-wide list of window roots, so windows the service added
        // through WindowManager are found without any reference from the service.
        for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(root)) found = type.cast(root);
        }
        return found;
    }

    static void touch(View view, int action, float x, float y) {
        // downTime is 0, eventTime is now and metaState is 0. dispatchTouchEvent sends the event
        // through the view's listeners as a real touch would.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void overlayDoubleTapWithoutUsageAccessAsksForItInsteadOfCrashing() {
        prefs.edit().putBoolean("optimizationDoubleTap", true).commit();
        start();
        // The overlay is the last LinearLayout window the service added.
        View overlay = window(LinearLayout.class);
        // Two downs at the same point, with no time between them, form the double tap. Usage
        // access is not granted, so instead of locking, MainActivity is started.
        touch(overlay, MotionEvent.ACTION_DOWN, 0, 0);
        touch(overlay, MotionEvent.ACTION_DOWN, 0, 0);
        advance(200);
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bubbleTapLocksAndDropOnTrashRemovesIt() {
        prefs.edit().putBoolean("showFloatingButton", true).commit();
        start();
        // Lets posted window additions run before the bubble and trash are looked up.
        advance(10);
        BubbleLayout bubble = window(BubbleLayout.class);
        BubbleTrashLayout trash = window(BubbleTrashLayout.class);
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // A tap with no movement locks at once; no idle is needed.
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(keyguard.isKeyguardLocked());

        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging to (200, 300) makes the trash visible while the finger is still down.
        touch(bubble, MotionEvent.ACTION_MOVE, 200, 300);
        assertEquals(View.VISIBLE, trash.getVisibility());
        // Gives the trash time to lay out so its icon has a real screen position.
        advance(10);
        int[] at = new int[2];
        trash.getChildAt(0).getLocationOnScreen(at);
        View icon = trash.getChildAt(0);
        // Releasing at the icon's centre, its left edge plus half its width and the same for y,
        // counts as a drop on the trash. That turns the floating-button preference off and
        // detaches the bubble.
        touch(bubble, MotionEvent.ACTION_UP, at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f);
        assertFalse(prefs.getBoolean("showFloatingButton", true));
        assertFalse(bubble.isAttachedToWindow());
    }

    @Test
    public void notificationStopEndsTheServiceAndTheSwitch() {
        ServiceController<SmartScreenAccessibilityService> controller =
                Robolectric.buildService(SmartScreenAccessibilityService.class).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());
        // The saved intent is what the system would deliver when the Stop action is tapped, so it
        // is handed to the receiver by hand. The receiver's forwarded service start is then
        // delivered to the same controller.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        new SensorBroadcastReceiver().onReceive(app, stop);
        Intent toService = shadowOf(app).getNextStartedService();
        controller.withIntent(toService).startCommand(0, 1);
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void killedWhileEnabledIsRestartedAndReleasesItsSensorAndWindows() {
        prefs.edit().putBoolean("showFloatingButton", true).commit();
        SmartScreenAccessibilityService service =
                Robolectric.buildService(SmartScreenAccessibilityService.class).create().destroy().get();
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(service));
        assertNull(window(BubbleLayout.class));
        // The restart broadcast must be the first broadcast sent. The receiver turns it into a
        // fresh start of the service.
        Intent restart = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.ACTION_RESTART_SERVICE_PRO", restart.getAction());
        new SensorBroadcastReceiver().onReceive(app, restart);
        assertEquals(SmartScreenAccessibilityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sleepTimeSetsTwoDailyAlarms() {
        ServiceController<SmartScreenAccessibilityService> controller =
                Robolectric.buildService(SmartScreenAccessibilityService.class).create();
        // An extraSetSleepTime start schedules two alarms, and the first one repeats every
        // AlarmManager.INTERVAL_DAY.
        controller.withIntent(new Intent().putExtra("extraSetSleepTime", true)).startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getScheduledAlarms().get(0).interval);
    }
}
