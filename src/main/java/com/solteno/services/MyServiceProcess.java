/*
 * Runs as a background service that watches the proximity sensor, turning the screen off through
 * the device-admin lockNow call and back on through a full wake lock. It also offers a double-tap
 * overlay that locks the device, a draggable floating icon, and a daily sleep/wake schedule set
 * with AlarmManager. onSensorChanged turns readings into delayed handler messages 0 and 1, which
 * the handler turns into lockScreen or turnOnScreen only while sensorRegistered is true. During a
 * call the service locks or wakes at once instead. onCreate must run first: it sets context,
 * preferences, the system managers and the overlay view that the other methods use. onStartCommand
 * routes intents by extra or action, and the schedule alarms re-enter it with the
 * extraSleepService extra.
 */
package com.solteno.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.a.ax;
import android.support.v7.a.ai;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solteno.multiprocesspreferences.PreferenceChangeListener;
import com.solteno.multiprocesspreferences.PreferenceStore;
import com.solteno.multiprocesspreferences.PreferenceStoreImpl;
import com.solteno.multiprocesspreferences.PreferencesHolder;
import com.solteno.sensorcoverreceiver.SensorBroadcastReceiver;
import com.solteno.sensorcoverreceiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.R;
import com.solteno.ui.ClearViewActivity;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Returns START_STICKY from onStartCommand. onDestroy, onLowMemory, onTrimMemory and onTaskRemoved
 * either broadcast ACTION_RESTART_SERVICE_PRO or release sensors, overlay and listeners, depending
 * on switchEnable and shutdownBySleep.
 */
public class MyServiceProcess extends Service implements SensorEventListener, PreferenceChangeListener {
    /**
     * Shared instance from PreferencesHolder. This service registers itself as a listener on it in
     * onCreate and unregisters in releaseService. Every feature check reads it through the helpers
     * below.
     */
    private PreferenceStore preferences;
    Context context;
    private KeyguardManager keyguardManager;

    PowerManager powerManager;
    /**
     * Full wake lock with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on, and
     * ON_AFTER_RELEASE, so release does not blank the screen at once. It is created in onCreate,
     * replaced in registerProximitySensor and created lazily in the turn-on methods. Every lock
     * path releases it before lockNow.
     */
    PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    OrientationEventListener orientationListener;
    DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private AlarmManager alarmManager;
    private ActivityManager activityManager;
    PackageManager packageManager;

    /**
     * Set by onConfigurationChanged. Read by lockScreen and showClearView when disableInLandscape
     * is on.
     */
    boolean landscape = false;
    /**
     * Written only by phoneListener. While true, onSensorChanged takes the call path instead of
     * the timed cover logic.
     */
    boolean inCall = false;
    /**
     * True while the phone rings. It keeps the call path from locking the screen as long as a
     * ringing call is on screen.
     */
    boolean ringing = false;
    /**
     * Set when a schedule is built after today's wake-up time has passed. AlarmManager fires a
     * repeating alarm with a past start time at once, so the next wake-up delivery is swallowed
     * once and clears this flag.
     */
    private boolean wakeupPending = false;
    /**
     * Same as wakeupPending, for the shutdown alarm. One early delivery is ignored instead of
     * stopping the service.
     */
    private boolean shutdownPending = false;
    /**
     * True only between a successful registerListener and unregisterSensors. The handler and the
     * proximity branch of onSensorChanged act only while it holds.
     */
    private boolean sensorRegistered = false;
    /**
     * Updated by the orientation listener, and only while optimizationPocket is on. When that
     * setting is off it keeps its last value.
     */
    boolean rotate180 = false;
    /**
     * Set by every sleep-schedule intent. The next call to onSensorChanged, turnOnScreen or
     * turnOnScreenNow clears it and does nothing else, so exactly one reading or turn-on after a
     * schedule event is skipped.
     */
    boolean reRegisterSensor = false;
    int screenTimeout = 0;
    /**
     * Uptime in milliseconds of the last outside touch, shared by every ExitOnTouchListener to
     * time double taps.
     */
    long lastTime = 0;
    int sensorThreshold = 230;
    /**
     * Created in onCreate and added as a 1x1 window by addTouchOverlay; it exists only to receive
     * outside-touch events.
     */
    private LinearLayout touchLayout;
    WindowManager windowManager;
    /**
     * Guards against adding the overlay twice; addView on a view that is already attached throws.
     */
    private boolean overlayAdded = false;
    int pendingCount = 0;
    int pendingFlag = 0;
    ImageView floatingIcon;
    private boolean floatingShown = false;
    /**
     * Built on the thread that constructs the service, so locking and waking run there. Messages
     * are posted with the user's delays, and onSensorChanged can withdraw a pending one with
     * removeMessages before it fires, so a brief cover or uncover does nothing.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;
            switch (what) {
                // 0: sensor covered, turn the screen off
                case 0:
                    if (sensorRegistered) {
                        lockScreen();
                    }
                    break;
                // 1: sensor uncovered, turn the screen on
                case 1:
                    if (sensorRegistered) {
                        turnOnScreen();
                    }
                    break;

            }
            // With a Callback, false lets Handler.handleMessage run as well; the base version does
            // nothing.
            return false;
        }
    });
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            new StringBuilder("MyService - onCallStateChanged, state = ").append(state);
            // OFFHOOK means a call is active, whether it was answered or placed.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //in Call
                new StringBuilder("onOffHook, isRinging = ").append(ringing);
                inCall = true;
                // An answered call rings no more.
                ringing = false;
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Ringing
                ringing = true;
                new StringBuilder("onRinging, isRinging = ").append(ringing);
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Not in call
                new StringBuilder("onIdle, isRinging = ").append(ringing);
                // On IDLE both flags drop at once, and a second clear of ringing runs one second
                // later on a fresh Handler of this thread.
                inCall = false;
                ringing = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ringing = false;
                    }
                }, 1000);
            }
        }
    };

    /**
     * Returns 0, not defValue, when the store throws; with no exception the store's own default
     * handling applies.
     */
    private int getIntPreference(String key, int defValue) {
        int result = 0;

        try {
            result = preferences.getInt(key, defValue);
            new StringBuilder("Value getIntPreferences ").append(key).append(" = ").append(result);
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
        }
        return result;
    }

    /**
     * Caches the AlarmManager in a field after the first lookup. A null context falls back to the
     * application context, so cancel and schedule work before or without the context field.
     */
    private AlarmManager getAlarmManager(Context context) {
        if (context == null) {
            context = getApplicationContext();
        }
        if (context != null && alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    //lock device unless landscape or an excepted app is in front
    private void lockScreen() {
        try {
            // Without an active admin, lockNow throws SecurityException, so MainActivity is opened
            // in a new task instead and nothing is locked.
            if (!isAdminActive()) {
                Intent dialogIntent = new Intent(context, MainActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dialogIntent);
                return;
            }

            // Re-creates the orientation listener when it is missing or cannot detect orientation,
            // so rotate180 keeps updating.
            if (orientationListener == null || !orientationListener.canDetectOrientation()) {
                enableOrientationListener();
            }
            if (getBooleanPreference("disableInLandscape") && landscape) {
                return;
            }

            // When the except list is enabled and the foreground package is in it, the lock is
            // skipped.
            if (getBooleanPreference("exceptListSwitch")) {
                if (isInExceptList()) {
                    return;
                }
            }

            // A held wake lock is released first so it cannot turn the screen back on after
            // lockNow.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            playAlarmSound();
            vibrate();
            devicePolicyManager.lockNow();
        } catch (SecurityException ex) {
            new StringBuilder().append(ex.getMessage());
            Toast.makeText(context, getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes with apply; any exception from the store is swallowed, so a failed write leaves the
     * old value.
     */
    private void setBooleanPreference(String key, boolean value) {
        try {
            new StringBuilder("setBooleanPreferences key = ").append(key).append(", value = ").append(value);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
        }
    }

    /**
     * Missing keys and store failures both read as false, so every feature gated by this helper
     * stays off when the store cannot be read.
     */
    private boolean getBooleanPreference(String key) {
        boolean result = false;
        try {
            result = preferences.getBoolean(key, false);
            new StringBuilder("Value getBoolPreferences ").append(key).append(" = ").append(result);
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Like getIntPreference with a default of 0; used for exceptListCount, so a missing count
     * means an empty list.
     */
    private int getIntPreferenceOrZero(String key) {
        int result = 0;

        try {
            result = preferences.getInt(key, result);
            new StringBuilder("Value getIntStringPreferences ").append(key).append(" = ").append(result);
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
        }
        return result;
    }

    //turn on screen, unless the phone is upside down in a pocket
    private void turnOnScreen() {
        new StringBuilder("turnOnScreen isReRegisterSensorService = ").append(reRegisterSensor);
        // Consumes the skip flag set by a schedule intent; that one turn-on is dropped.
        if (reRegisterSensor) {
            reRegisterSensor = false;
        } else {
            // In pocket mode the screen is not turned on while the phone is upside down, as
            // reported by rotate180.
            if (getBooleanPreference("optimizationPocket")) {
                if (orientationListener == null || !orientationListener.canDetectOrientation()) {
                    enableOrientationListener();
                }
                new StringBuilder("isRotate180 = ").append(rotate180);
                if (rotate180) {
                    return;
                }
            }
            new StringBuilder("mWakeLockOn = ").append(wakeLock);
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
            }
            if (wakeLock != null) {
                // Released before acquiring so the timeout restarts. For example, turn-ons at 0 s
                // and 3 s keep the screen on until 8 s, not 5 s.
                if (wakeLock.isHeld()) wakeLock.release();
                playAlarmSound();
                vibrate();
                // The lock drops itself 5 s after the latest turn-on, on the main thread like
                // every other release.
                screenTimeout = 5000;
                wakeLock.acquire(screenTimeout);
            }
        }
    }

    /**
     * Checks admin status for the TurnOffReceiver component built in onCreate.
     */
    final boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Scales a base size of 68 by xdpi over DENSITY_DEFAULT (160). For example, xdpi 320 gives a
     * zoom of 2.0 and an icon of 136 pixels.
     */
    private int getFloatingIconSize() {
        // floating icon size
        float zoom = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        int size = 68;
        return java.lang.Math.round(size * zoom);
    }

    /**
     * Reads a string setting, because the delays are stored as text. "off" in any case maps to
     * 8668, a number string parses as milliseconds, a missing key gives "0" and so no delay, and a
     * parse failure gives 500. For example, "1500" gives 1500, and "abc" gives 500.
     */
    final int getTimeOutPreference(String key) {
        int result = 0;

        try {
            String timeout = preferences.getString(key, "0");
            new StringBuilder("Value getIntStringPreferences ").append(key).append(" = ").append(timeout);
            if (timeout.toLowerCase().equals("off"))
                result = 8668;
            else
                result = Integer.parseInt(timeout);
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
            result = 500;
        }
        return result;
    }

    /**
     * Returns "" when the key is missing or the store throws, so a missing except-list entry never
     * equals a package name.
     */
    private String getStringPreference(String key) {
        String result = "";
        try {
            result = preferences.getString(key, result);
            new StringBuilder("Value getStringPreference ").append(key).append(" = ").append(result);
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
        }
        return result;
    }

    /**
     * Started only through intents; binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Adds a 1x1 window. FLAG_WATCH_OUTSIDE_TOUCH delivers touches anywhere else on screen as
     * ACTION_OUTSIDE, while NOT_FOCUSABLE and NOT_TOUCH_MODAL let those touches still reach the
     * apps beneath. ExitOnTouchListener counts the outside touches as taps.
     */
    private void addTouchOverlay() {
        if (!overlayAdded) {
            try {
                // The flag is set before addView and cleared again when the add throws, so a
                // later call retries.
                overlayAdded = true;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(1,
                        1,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSPARENT);
                // Gravity pins the one-pixel window to the bottom-left corner.
                params.gravity = Gravity.BOTTOM | Gravity.START;

                if (windowManager != null && touchLayout != null) {
                    windowManager.addView(touchLayout, params);
                    // The listener is attached after a successful addView, so a failed add leaves
                    // the view without one.
                    touchLayout.setOnTouchListener(new ExitOnTouchListener());
                }
            } catch (Exception ex) {
                new StringBuilder().append(ex.getMessage());
                overlayAdded = false;
            }
        }
    }

    /**
     * Clears the flag before removing, so a later addTouchOverlay can run even when removal throws
     * because the view was never attached.
     */
    private void removeTouchOverlay() {
        try {
            overlayAdded = false;
            if (windowManager != null && touchLayout != null) {
                windowManager.removeViewImmediate(touchLayout);
            }
        } catch (Throwable ex) {
            new StringBuilder().append(ex.getMessage());
        }

    }

    /**
     * Builds a new listener on each call and enables it. Callers check canDetectOrientation first
     * to avoid doing so needlessly.
     */
    final void enableOrientationListener() {
        // Start the OrientationListener if possible.
        orientationListener = new OrientationEventListener(MyServiceProcess.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (getBooleanPreference("optimizationPocket")) {
                    try {
                        int threshold = 31;

                        // threshold >> 1 is 15, so the bounds are 240 and 390. Since orientation
                        // runs 0 to 359, any value from 241 to 359 sets rotate180. The unknown
                        // value -1 clears it.
                        if (orientation > (270 + (threshold >> 1) - 45) && orientation < (360 - (threshold >> 1) + 45))
                            rotate180 = true;
                        else
                            rotate180 = false;

                    } catch (Throwable ex) {

                    }
                }
            }
        };

        orientationListener.enable();
    }

    /**
     * Does anything only when cover or non-cover mode is enabled. It builds a fresh wake lock,
     * registers this service for proximity readings, and repairs the orientation listener.
     */
    private void registerProximitySensor() {

        try {
            new StringBuilder("needRegisterSensorService = ").append(needsSensorService());
            if (needsSensorService()) {

                // A new wake lock replaces the field on every registration; a held one is
                // released first so that it cannot keep the screen on.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());

                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                // A device without a proximity sensor gets a toast, and both modes are switched
                // off, so needsSensorService returns false from then on.
                if (proximitySensor != null) {
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    sensorRegistered = true;
                } else {
                    Toast.makeText(context, getString(R.string.do_not_support_proximity), Toast.LENGTH_LONG).show();
                    setBooleanPreference("optimizationCover", false);
                    setBooleanPreference("optimizationNoneCover", false);
                }

                // Repair the OrientationListener if broken.
                if (orientationListener == null || !orientationListener.canDetectOrientation()) {
                    enableOrientationListener();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(context, getString(R.string.do_not_support_proximity), Toast.LENGTH_LONG).show();
            setBooleanPreference("optimizationCover", false);
            setBooleanPreference("optimizationNoneCover", false);
        }

    }

    /**
     * Cancels the schedule alarms only when disableSleepTimeByUser is set; otherwise the daily
     * alarms keep firing after the sensors stop.
     */
    private void unregisterSensors() {
        if (getBooleanPreference("disableSleepTimeByUser"))
            cancelScheduledAlarms();
        if (proximitySensor != null && sensorManager != null) {
            // unregister proximity sensor
            sensorManager.unregisterListener(this, proximitySensor);

            // unregister every remaining sensor
            sensorManager.unregisterListener(this);

        }
        // Disabled and nulled only when it can detect orientation; a listener that cannot is left
        // in place.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
            // nulled, so the next registration enables a new listener
            orientationListener = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared last, so any handler message still queued is ignored when it fires.
        sensorRegistered = false;
    }

    //use to turnOn screen immediately
    final void turnOnScreenNow() {
        new StringBuilder("turnOnScreenNow isReRegisterSensorService = ").append(reRegisterSensor);
        if (reRegisterSensor) {
            reRegisterSensor = false;
        } else {
            new StringBuilder("mWakeLockOn = ").append(wakeLock);
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
            }
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
                screenTimeout = 5000;
                wakeLock.acquire(screenTimeout);
            }
        }
    }


    //lock device
    final void lockDevice() {
        try {
            if (getBooleanPreference("exceptMessengerApps")) {
                if (isChatHeadRunning()) {
                    return;
                }
            }

            // Without an active admin it opens MainActivity and returns, as in lockScreen.
            if (!isAdminActive()) {
                Intent dialogIntent = new Intent(context, MainActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dialogIntent);
                return;
            }

            if (getBooleanPreference("exceptListSwitch")) {
                if (isInExceptList()) {
                    return;
                }
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            playAlarmSound();
            vibrate();
            devicePolicyManager.lockNow();
        } catch (SecurityException ex) {
            new StringBuilder().append(ex.getMessage());
            Toast.makeText(context, getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the raw sound only when playSound is on. Each player releases itself on completion. If
     * create returns null, the resulting NullPointerException is caught and nothing plays.
     */
    final void playAlarmSound() {
        if (getBooleanPreference("playSound")) {
            MediaPlayer mp;
            try {
                mp = MediaPlayer.create(MyServiceProcess.this, R.raw.sound);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Vibrates for 100 ms, then blocks the calling thread for the same 100 ms before cancelling.
     * Callers on the main thread pause for that time.
     */
    final void vibrate() {
        if (getBooleanPreference("vibrate")) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 100 milliseconds
            v.vibrate(100);
            try {
                Thread.sleep(100);
                v.cancel();
            } catch (Exception ex) {
                new StringBuilder().append(ex.getMessage());
            }
        }
    }

    //whether the home launcher is the app in front
    private boolean isHomeScreenOnTop() {
        String packageName;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            packageName = getUsageForegroundPackage();
        } else {
            packageName = getLegacyForegroundPackage();
        }
        // A null or empty result, the system UI, "android" or one of the other listed packages is
        // retried with running tasks.
        if (packageName == null || packageName.isEmpty()
                || Build.MANUFACTURER.toLowerCase().equals("samsung") && packageName.equals("flipboard.boxer.app")
                || packageName.equals("om.example.doubletapscreenoff") || packageName.equals("com.android.systemui")
                || packageName.equals("android")) {
            packageName = getLegacyForegroundPackage();
        }
        if (packageName != null) {
            // Resolves the default handler of a HOME intent to find the launcher package.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            String launcherPackage = null;
            if (packageManager != null) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    launcherPackage = resolveInfo.activityInfo.packageName;
                }
            }
            // The match is by substring. If no default launcher resolves, or only the system
            // chooser ("android") does, any package whose name contains "launcher" counts as home.
            if (packageName.contains(launcherPackage == null || launcherPackage.isEmpty()
                    || launcherPackage.equals("android") ? "launcher" : launcherPackage)) {
                return true;
            }
        }
        return false;
    }

    //cancel scheduled alarms
    private void cancelScheduledAlarms() {
        if (getAlarmManager(context) != null) {

            Intent shutdownServiceIntent = new Intent(context, MyServiceProcess.class);
            shutdownServiceIntent.setData(Uri.parse("timer://1"));
            shutdownServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pShutdownServiceIntent = PendingIntent.getService(context, 888888, shutdownServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            getAlarmManager(context).cancel(pShutdownServiceIntent);
            pShutdownServiceIntent.cancel();

            Intent wakeupServiceIntent = new Intent(context, MyServiceProcess.class);
            wakeupServiceIntent.setData(Uri.parse("timer://2"));
            wakeupServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pWakeupServiceIntent = PendingIntent.getService(context, 888888, wakeupServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            getAlarmManager(context).cancel(pWakeupServiceIntent);
            pWakeupServiceIntent.cancel();
        }
    }

    /**
     * Detaches from preference changes and leaves the foreground state, removing the notification.
     */
    private void releaseService() {
        preferences.unregisterListener(MyServiceProcess.this);
        stopForeground(true);
    }

    /**
     * Below API 16, where the KeyguardManager calls do not exist, this returns true. From 16 it
     * needs the keyguard both locked and secure.
     */
    private boolean isKeyguardLockedWithSecure() {
        boolean lock = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN
                || (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && isKeyguardLocked() && isKeyguardSecure());
        new StringBuilder("isKeyguardLockedWithSecure = ").append(lock);
        return lock;
    }

    /**
     * Returns true when a running service, among at most 100 listed, has a class name containing
     * the chat-head text. Returns false when onCreate has not yet set context or activityManager.
     */
    final boolean isChatHeadRunning() {
        if (context == null || activityManager == null) return false;

        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(100)) {
            if (service != null && service.service.getClassName().contains("chatheads.service.ChatHeadService")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 16 this also returns true, so there the double-tap rule sees a secure lock and
     * never calls lockDevice.
     */
    private boolean isKeyguardLockedWithoutSecure() {
        boolean lock = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN
                || (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && isKeyguardLocked() && !isKeyguardSecure());
        new StringBuilder("isKeyguardLockedWithoutSecure = ").append(lock);
        return lock;
    }

    /**
     * The list is stored as exceptListCount plus keys exceptList0 to exceptList(count-1). For
     * example, a count of 2 compares the foreground package exactly with exceptList0 and
     * exceptList1. Any exception counts as not listed.
     */
    final boolean isInExceptList() {
        try {
            String packageName = null;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                packageName = getUsageForegroundPackage();
            } else {
                packageName = getLegacyForegroundPackage();
            }
            // A null from usage stats, for example when usage access is missing, falls back to
            // running tasks.
            if (packageName == null) packageName = getLegacyForegroundPackage();
            if (packageName != null) {
                int count = getIntPreferenceOrZero("exceptListCount");
                for (int i = 0; i < count; i++) {
                    String getPackageName = getStringPreference("exceptList" + i);
                    if (packageName.equals(getPackageName)) {

                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
        }
        return false;
    }

    final String getLegacyForegroundPackage() {

        // This takes the top of the most recent task, or null when the list is empty (newer
        // systems list only this app's own tasks) or topActivity is null.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

        return foregroundTaskPackageName;
    }

    //get current app name
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final String getUsageForegroundPackage() {

        final String LOLLIPOP_PACKAGE_NAME = null;
        final String NA_PACKAGE_NAME = null;

        if (!hasUsageStatsPermission()) {
            try {
                Intent dialogIntent = new Intent(context, MainActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dialogIntent);

            } catch (ActivityNotFoundException e) {
                new StringBuilder().append(e.getMessage());
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage());
            }
            return NA_PACKAGE_NAME;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

            long current = System.currentTimeMillis();
            // 3600 * 1000 is 3,600,000 ms, one hour back from now.
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, current - 3600 * 1000, current);
            if (stats != null) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (runningTask.isEmpty()) {
                    return NA_PACKAGE_NAME;
                } else {
                    return runningTask.get(runningTask.lastKey()).getPackageName();
                }
            }
            return NA_PACKAGE_NAME;
        }

        return LOLLIPOP_PACKAGE_NAME;
    }

    /**
     * The sensor is needed when either screen mode is on; pocket mode alone does not register it.
     */
    private boolean needsSensorService() {
        return getBooleanPreference("optimizationCover")
                || getBooleanPreference("optimizationNoneCover");
    }

    /**
     * Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and any exception give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageStatsPermission() {
        boolean hasPermission = false;
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage());
        }
        return hasPermission;
    }

    /**
     * Below API 16 this returns true without calling KeyguardManager, which has no
     * isKeyguardLocked there.
     */
    final boolean isKeyguardLocked() {
        boolean lock = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN
                || (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && keyguardManager.isKeyguardLocked());
        new StringBuilder("isKeyguardLocked = ").append(lock);
        return lock;
    }

    /**
     * As isKeyguardLocked: true below API 16, otherwise the KeyguardManager answer.
     */
    final boolean isKeyguardSecure() {
        boolean lock = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN
                || (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && keyguardManager.isKeyguardSecure());
        new StringBuilder("isKeyguardSecure = ").append(lock);
        return lock;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Only ORIENTATION_LANDSCAPE sets landscape; portrait and undefined clear it. A null
     * configuration leaves it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration new_config) {
        if (new_config != null) {
            if (new_config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
            } else {
                landscape = false;
            }
        }
        super.onConfigurationChanged(new_config);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Creates the process-wide store only once, and this service shares it with whatever else
        // reads PreferencesHolder.instance.
        if (PreferencesHolder.instance == null) PreferencesHolder.instance = new PreferenceStoreImpl(this);
        preferences = PreferencesHolder.instance;
        preferences.registerListener(this);

        // Initiate DevicePolicyManager.
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
        new StringBuilder("onCreate()... switchEnable = ").append(getBooleanPreference("switchEnable"));
        // Only while the feature is switched on does the service go foreground, register the
        // sensor and restore the schedule.
        if (getBooleanPreference("switchEnable")) {

            // Any exception while building the notification is swallowed, and the service then
            // runs without startForeground.
            try {

                Intent dialogIntent = new Intent(this, MainActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 66666666, dialogIntent, 0);

                Intent broadCastStop = new Intent(this, SensorBroadcastReceiver.class);
                broadCastStop.setAction("android.intent.action.ACTION_STOP_SERVICE_PRO");
                broadCastStop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The stop action is a broadcast to SensorBroadcastReceiver with
                // ACTION_STOP_SERVICE_PRO.
                PendingIntent pendingCancel = PendingIntent.getBroadcast(this, 6868, broadCastStop, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ax nb = new ai(MyServiceProcess.this).a(System.currentTimeMillis());
                    nb.j = -2;
                    ax nob = nb.b().c();
                    nob.z = 1;
                    nob = nob.a(getString(R.string.app_name)).b(getString(R.string.stop_application_sub)).a();
                    nob.d = pendingIntent;
                    notification = nob.a(getString(R.string.stop), pendingCancel).d();
                } else {
                    ax nb = new ai(MyServiceProcess.this).a(System.currentTimeMillis());
                    nb.j = -2;
                    ax nob = nb.b().c()
                            .a(getString(R.string.app_name))
                            .b(getString(R.string.stop_application_sub))
                            .a();
                    nob.d = pendingIntent;
                    notification = nob.a(getString(R.string.stop), pendingCancel).d();
                }
                if (notification != null) {
                    startForeground(6868, notification);
                }
            } catch (Exception ex) {
                new StringBuilder().append(ex.getMessage());

            }

            registerProximitySensor();

            // Force set shutdownBySleep = false
            setBooleanPreference("shutdownBySleep", false);
            // Sends ACTION_SET_SCHEDULE_PRO to itself so onStartCommand rebuilds the alarms; that
            // path also requires switchEnable.
            if (getBooleanPreference("sleepTimeEnable")) {
                // Set scheduled alarms again
                Intent i = new Intent(context, MyServiceProcess.class);
                i.setAction("android.intent.action.ACTION_SET_SCHEDULE_PRO");
                context.startService(i);
            }
        }
        // The call-state listener is registered whether or not the feature is switched on, so
        // inCall stays current.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        packageManager = this.getPackageManager();
        // The overlay view and window manager are set up here, after the switchEnable block, so
        // addTouchOverlay has both when doubleTapTurnOff is on.
        touchLayout = new LinearLayout(context);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (getBooleanPreference("doubleTapTurnOff")) {
            addTouchOverlay();
        }
    }

    @Override
    public void onDestroy() {
        // While the feature is switched on and the stop did not come from the sleep schedule, the
        // service asks to be restarted. Either way this instance releases its sensors, overlay,
        // listeners and call-state listener.
        if (getBooleanPreference("switchEnable") && !getBooleanPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        }
        unregisterSensors();
        removeTouchOverlay();
        releaseService();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();

    }

    /**
     * When a restart is wanted, this only broadcasts and keeps everything registered; otherwise it
     * releases sensors, overlay and listeners.
     */
    @Override
    public void onLowMemory() {

        if (getBooleanPreference("switchEnable") && !getBooleanPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        } else {
            unregisterSensors();
            removeTouchOverlay();
            releaseService();
        }
        super.onLowMemory();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            new StringBuilder("onSensorChanged isReRegisterSensorService = ").append(reRegisterSensor);
            if (reRegisterSensor) {
                reRegisterSensor = false;
            } else {
                // A reading of exactly 0 counts as covered; any other distance counts as
                // uncovered.
                boolean bSensor = event.values[0] == 0;

                Boolean isScreenOn = false;

                // isInteractive exists only from API 20, so API 19 and below use isScreenOn.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                    isScreenOn = powerManager.isScreenOn();
                } else {
                    isScreenOn = powerManager.isInteractive();
                }
                // During a call: covered with the screen on and not ringing locks at once, and a
                // screen that is off is woken at once whatever the reading.
                if (inCall) {
                    new StringBuilder("isCalling, isRinging = ").append(ringing);
                    if (bSensor && isScreenOn && !ringing) {
                        lockDevice();
                    } else if (!isScreenOn) {
                        turnOnScreenNow();
                    }
                } else if (sensorRegistered
                        && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    //OnCover
                    if (getBooleanPreference("optimizationCover")) {
                        int tOff = getTimeOutPreference("timeOutOff");
                        int tOn = getTimeOutPreference("timeOutOn");
                        if (event.values[0] == 0) {
                            if (isScreenOn) {
                                Message msg = new Message();
                                msg.what = 0;
                                handler.sendMessageDelayed(msg, tOff);
                            } else {
                                handler.removeMessages(1);
                            }
                        } else {
                            if (isScreenOn) {
                                handler.removeMessages(0);
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessageDelayed(msg, tOn);
                            }
                        }
                    } else if (getBooleanPreference("optimizationNoneCover")) {

                        //OnNoneCover
                        int tOff = getTimeOutPreference("timeOutOff");
                        int tOn = getTimeOutPreference("timeOutOn");
                        if (event.values[0] == 0) {
                            if (isScreenOn) {
                                Message msg = new Message();
                                msg.what = 0;
                                handler.sendMessageDelayed(msg, tOff);
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessageDelayed(msg, tOn);
                            }
                        } else {
                            if (isScreenOn) {
                                handler.removeMessages(0);
                            } else {
                                handler.removeMessages(1);
                            }
                        }

                    }
                    // Pocket mode adds an immediate lock message when covered, upside down and on,
                    // besides any delayed one from the modes above.
                    if (getBooleanPreference("optimizationPocket")) {
                        if (event.values[0] == 0 && rotate180 && isScreenOn) {
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessageDelayed(msg, 0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Routes by extra in order: sleep schedule, double-tap overlay, then sensor, real-time stop or
     * floating icon. After those three, schedule actions run while switchEnable holds. A null
     * intent, as in a sticky restart, does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            //Sleep
            if (intent.hasExtra("extraSleepService")) {
                // Set for both shutdown and wake-up, so the next sensor reading or turn-on is
                // skipped.
                reRegisterSensor = true;
                if (intent.getBooleanExtra("extraSleepService", false)) {
                    // Consumes one early alarm. For example, building the schedule at 23:30 with
                    // shutdown at 22:00 makes the alarm fire at once; that delivery only clears
                    // the flag, and the next day's 22:00 delivery stops the service.
                    if (shutdownPending) {
                        shutdownPending = false;
                    } else {
                        // shutdownBySleep is written before stopSelf so onDestroy does not ask for
                        // a restart.
                        setBooleanPreference("shutdownBySleep", true);
                        stopSelf();
                    }
                } else {

                    if (wakeupPending) {
                        wakeupPending = false;
                    } else {
                        setBooleanPreference("shutdownBySleep", false);
                        new StringBuilder("Service is running = ").append(sensorRegistered);
                        // From Lollipop the sensor is registered again when not registered, or
                        // when the default proximity sensor is a wake-up sensor; isWakeUpSensor
                        // exists only from API 21.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            if (!sensorRegistered
                                    || (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).isWakeUpSensor())) {
                                registerProximitySensor();
                            }
                        } else {
                            // Before Lollipop it is registered again only when not registered or
                            // no sensor was found.
                            if (!sensorRegistered || proximitySensor == null) {
                                registerProximitySensor();
                            }
                        }
                    }
                }

            } else if (intent.hasExtra("EXTRA_DOUBLE_TAP_TURN_OFF")) {
                if (intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false)) {
                    addTouchOverlay();
                } else {
                    removeTouchOverlay();
                }
            } else {
                if (intent.hasExtra("EXTRA_ENABLE_SENSOR")) {
                    if (intent.getBooleanExtra("EXTRA_ENABLE_SENSOR", false)) {
                        registerProximitySensor();
                    } else {
                        unregisterSensors();
                    }
                } else if (intent.hasExtra("extraRealTimeService")) {
                    // switchEnable is set to false before stopSelf; onDestroy asks for a restart
                    // only while it reads true.
                    if (intent.getBooleanExtra("extraRealTimeService", false)) {
                        setBooleanPreference("switchEnable", false);
                        stopSelf();

                    }
                } else if (intent.hasExtra("EXTRA_SHOW_FLOATING")) {
                    if (intent.getBooleanExtra("EXTRA_SHOW_FLOATING", false)) {
                        // Adds a TYPE_PHONE window of getFloatingIconSize pixels with alpha 88 out
                        // of 255. The flag is set first, so a second show request is ignored.
                        if (!floatingShown) {
                            try {
                                floatingShown = true;
                                if (windowManager != null) {
                                    floatingIcon = new ImageView(this);
                                    floatingIcon.setImageResource(R.mipmap.ic_launcher);
                                    floatingIcon.setImageAlpha(88);

                                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                            getFloatingIconSize(),
                                            getFloatingIconSize(),
                                            WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);

                                    windowManager.addView(floatingIcon, params);
                                    floatingIcon.setOnTouchListener(new View.OnTouchListener() {
                                        private int initialX;
                                        private int initialY;
                                        private float initialTouchX;
                                        private float initialTouchY;

                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            switch (event.getAction()) {
                                                // Saves the window and finger positions; MOVE
                                                // offsets the window by the finger's raw travel from
                                                // here.
                                                case MotionEvent.ACTION_DOWN:
                                                    //remember the initial position.
                                                    initialX = params.x;
                                                    initialY = params.y;

                                                    //get the touch location
                                                    initialTouchX = event.getRawX();
                                                    initialTouchY = event.getRawY();

                                                    return true;
                                                // Any release, including the end of a drag, locks
                                                // when the keyguard is not locked and wakes the
                                                // screen when it is.
                                                case MotionEvent.ACTION_UP:
                                                    if (!isKeyguardLocked()) {
                                                        lockDevice();
                                                    } else {
                                                        turnOnScreenNow();
                                                    }
                                                    return true;
                                                // For example, a press at raw (100, 200) with the
                                                // window at (0, 0), then a move to (130, 260), puts
                                                // the window at (30, 60).
                                                case MotionEvent.ACTION_MOVE:
                                                    //Calculate the X and Y coordinates of the view.
                                                    params.x = initialX
                                                            + (int) (event.getRawX() - initialTouchX);
                                                    params.y = initialY
                                                            + (int) (event.getRawY() - initialTouchY);

                                                    //Update the layout with new X & Y coordinates
                                                    windowManager.updateViewLayout(floatingIcon, params);
                                                    return true;
                                            }
                                            return false;
                                        }
                                    });
                                }

                            } catch (Exception ex) {
                                new StringBuilder().append(ex.getMessage());
                            }
                        }
                    } else {
                        try {
                            // Clears the flag first, so a later show request adds a new icon even
                            // if removal throws.
                            floatingShown = false;
                            if (windowManager != null && floatingIcon != null) {
                                windowManager.removeViewImmediate(floatingIcon);
                            }
                        } catch (Throwable ex) {
                            new StringBuilder().append(ex.getMessage());
                        }

                    }


                }
                // Schedule actions are honoured only while the feature is on; old alarms are
                // cancelled before new ones are set.
                if (getBooleanPreference("switchEnable")) {
                    final String action = intent.getAction();
                    if (action != null && action.equals("android.intent.action.ACTION_SET_SCHEDULE_PRO")) {
                        cancelScheduledAlarms();

                        if (getAlarmManager(context) != null) {
                            // Defaults are 22:00 for shutdown and 23:00 for wake-up when the hours
                            // and minutes were never stored.
                            int hourShutdown = getIntPreference("hourShutdown", 22);
                            int minuteShutdown = getIntPreference("minuteShutdown", 0);
                            Calendar calendar = Calendar.getInstance();

                            calendar.setTimeInMillis(System.currentTimeMillis());
                            // The shutdown time is set on today's date with seconds zeroed; if it
                            // has already passed, shutdownPending absorbs the immediate delivery.
                            calendar.set(Calendar.HOUR_OF_DAY, hourShutdown);
                            calendar.set(Calendar.MINUTE, minuteShutdown);
                            calendar.set(Calendar.SECOND, 00);

                            long timeSetShutdown = calendar.getTimeInMillis();
                            long currentTime = System.currentTimeMillis();
                            new StringBuilder("timeSet shutdown = ").append(timeSetShutdown).append(", currentTime = ").append(currentTime);
                            if (timeSetShutdown < currentTime) {
                                shutdownPending = true;
                            } else {
                                shutdownPending = false;
                            }
                            Intent shutdownServiceIntent = new Intent(context, MyServiceProcess.class);
                            shutdownServiceIntent.setData(Uri.parse("timer://1"));
                            shutdownServiceIntent.putExtra("extraSleepService", true);

                            PendingIntent pShutdownServiceIntent = PendingIntent.getService(context, 888888, shutdownServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            //RTC_WAKEUP - Fires the pending intent at the specified time, waking the device
                            getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, timeSetShutdown, AlarmManager.INTERVAL_DAY, pShutdownServiceIntent);
                            new StringBuilder("Set shutdown service at ").append(hourShutdown).append(":").append(minuteShutdown);

                            int hourWakeup = getIntPreference("hourWakeup", 23);
                            int minuteWakeup = getIntPreference("minuteWakeup", 0);

                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.set(Calendar.HOUR_OF_DAY, hourWakeup);
                            calendar.set(Calendar.MINUTE, minuteWakeup);
                            calendar.set(Calendar.SECOND, 00);

                            long timeSetWakeup = calendar.getTimeInMillis();
                            long currentTime2 = System.currentTimeMillis();

                            new StringBuilder("timeSet wakeup = ").append(timeSetWakeup).append(", currentTime = ").append(currentTime2);
                            if (timeSetWakeup < currentTime2) {
                                wakeupPending = true;
                            } else {
                                wakeupPending = false;
                            }

                            Intent wakeupServiceIntent = new Intent(context, MyServiceProcess.class);
                            wakeupServiceIntent.setData(Uri.parse("timer://2"));
                            wakeupServiceIntent.putExtra("extraSleepService", false);
                            PendingIntent pWakeupServiceIntent = PendingIntent.getService(context, 888888, wakeupServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, timeSetWakeup, AlarmManager.INTERVAL_DAY, pWakeupServiceIntent);
                            new StringBuilder("Set wakeup service at ").append(hourWakeup).append(":").append(minuteWakeup);
                        }

                    } else if (action != null && action.equals("android.intent.action.ACTION_CANCEL_SCHEDULE_PRO")) {
                        cancelScheduledAlarms();
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Broadcasts a restart whenever the task is removed, without checking switchEnable or
     * shutdownBySleep.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Same rule as onLowMemory: broadcast a restart while the feature is on and not stopped by the
     * schedule, otherwise release everything.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (getBooleanPreference("switchEnable") && !getBooleanPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        } else {
            unregisterSensors();
            removeTouchOverlay();
            releaseService();
        }
    }

    /**
     * Same checks as lockScreen without the admin requirement: landscape, except list, wake-lock
     * release, sound and vibration. It then opens ClearViewActivity in a new task instead of
     * calling lockNow.
     */
    public final void showClearView() {
        if (orientationListener == null || !orientationListener.canDetectOrientation()) {
            enableOrientationListener();
        }
        if (getBooleanPreference("disableInLandscape") && landscape) {
            return;
        }

        if (getBooleanPreference("exceptListSwitch")) {
            if (isInExceptList()) {
                return;
            }
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        playAlarmSound();
        vibrate();

        Intent dialogIntent = new Intent(context, ClearViewActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
    }

    /**
     * Counts outside touches as taps. A second tap within the double-tap timeout of the first
     * calls lockDevice when the keyguard is not secure-locked and either is locked without
     * security or the home screen is in front.
     */
    class ExitOnTouchListener implements View.OnTouchListener {
        private long taps = 0;

        ExitOnTouchListener() {
            taps = 0;
        }

        public boolean onTouch(View v, MotionEvent m) {
            switch (m.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press inside the one-pixel window only resets a stale count; it is not
                    // counted as a tap.
                    if (SystemClock.uptimeMillis() - lastTime > ViewConfiguration.getDoubleTapTimeout()) {
                        taps = 0;
                    }
                    return true;
                case MotionEvent.ACTION_OUTSIDE:
                    // a tap that comes too late starts a new double tap
                    if (SystemClock.uptimeMillis() - lastTime > ViewConfiguration.getDoubleTapTimeout()) {
                        taps = 0;
                    }
                    lastTime = SystemClock.uptimeMillis();
                    new StringBuilder("onTouch outside, taps ").append(taps);
                    // For example, with a 300 ms timeout, taps at 0 and 200 ms reach here with
                    // taps at 1 and lock. Taps at 0 and 500 ms reset the count first, so the
                    // second tap only counts as one.
                    if (taps >= 1) {
                        taps = 0;
                        if (!isKeyguardLockedWithSecure()
                                && (isKeyguardLockedWithoutSecure() || isHomeScreenOnTop())) {
                            lockDevice();
                        }
                    } else {
                        taps++;
                    }
                    // False leaves the touch unconsumed by the overlay.
                    return false;
                default:
                    return false;
            }
        }
    }

}
