/*
 * Switches the screen off and on from several triggers: proximity readings, a face-down
 * orientation, a double tap, and a floating bubble. A double tap is seen either by a tiny overlay
 * or through click accessibility events. Turning off calls the device-admin lockNow, or opens
 * ClearViewActivity when showClearView is set, and turning on acquires a full wake lock with
 * ACQUIRE_CAUSES_WAKEUP. Each decision re-reads the multi-process preferences, and onStartCommand
 * intents with boolean extras toggle features and schedule daily sleep and wake alarms that call
 * back into this service. Delayed work runs on two main-thread handlers, and lifecycle callbacks
 * either broadcast a restart or tear everything down.
 */
package com.solteno.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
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
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solteno.activity.ClearViewActivity;
import com.solteno.floating.BubbleLayout;
import com.solteno.floating.BubbleTrashLayout;
import com.solteno.floating.FloatingView;
import com.solteno.floating.LayoutCoordinator;
import com.solteno.intro.SplashActivity;
import com.solteno.multiprocesspreferences.MultiProcessPreferences;
import com.solteno.multiprocesspreferences.PreferencesProvider;
import com.solteno.receiver.SensorBroadcastReceiver;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Runs as an accessibility service and, while that service is not enabled, as a started service
 * shown through startForeground. It listens to the proximity sensor itself and is registered as a
 * preference change listener in onCreate and unregistered in releaseServiceResources.
 */
@SuppressWarnings({"deprecation", "unchecked", "unused", "JavaDoc"})
public class SmartScreenAccessibilityService extends AccessibilityService implements SensorEventListener,
        MultiProcessPreferences.OnChangeListener {
    private static String logTag = "AccessibilityService";

    // Source of every setting; each read below is wrapped in try/catch, so a failing provider
    // yields a fallback value instead of an exception.
    private MultiProcessPreferences preferences;
    private Context appContext;
    private KeyguardManager keyguardManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    // Device-admin receiver component; lockNow only works while isDeviceAdminActive reports it
    // active, and otherwise the turn-off paths open MainActivity instead.
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    private PowerManager powerManager;
    private OrientationEventListener orientationListener;
    private TelephonyManager telephonyManager;
    private ActivityManager activityManager;
    private AlarmManager alarmManager;
    private PackageManager packageManager;
    private WindowManager windowManager;
    private BubbleLayout bubbleLayout;
    private BubbleTrashLayout trashLayout;
    private LinearLayout touchLayout;


    // Set when the scheduled wake time has already passed today; setRepeating fires a past trigger
    // at once, and this flag makes that first delivery of the wake intent do nothing but clear it.
    private boolean wakeUpSkipped = false;
    // Same role as wakeUpSkipped, for the scheduled shutdown intent.
    private boolean shutdownSkipped = false;
    // True while the orientation listener reports 145 to 214 degrees; in pocket mode it blocks
    // turnOnScreen and, together with a near reading, queues an immediate off request.
    private boolean isRotated180 = false;
    // Raised by enableProximitySensor; whichever of onSensorChanged, turnOnScreen or
    // turnOnScreenNow runs next clears it and does nothing else, so the reading that arrives right
    // after registration cannot switch the screen.
    private boolean isReRegisterSensorService = false;
    // Marked by accessibility events that suggest typing or launcher searching; turnOffScreen
    // returns early while it is true, and onAccessibilityEvent resets it to false after cancelling
    // the pending turn-off and clear-view tasks.
    private boolean isInputActive = false;

    // Package of the last window-state-changed event; used for the except list whenever this
    // accessibility service is enabled, and emptied in onInterrupt. An empty name matches only an
    // empty except-list entry.
    private String currentPackageName = "";
    // Full wake lock that also wakes the device; created in onCreate, replaced in
    // enableProximitySensor, and released before every lock or clear-view, since a held full wake
    // lock keeps the screen on.
    PowerManager.WakeLock wakeLock;
    // Duration in ms handed to acquire; both turn-on paths set it to 5000.
    int wakeLockTimeout = 0;
    // Down time of the last overlay touch that started a new tap pair; compared with the next
    // touch in enableDoubleTapTurnOff.
    private long lastDownTime = 0;
    // Event time of the last launcher click that started a new tap pair, for the
    // accessibility-event double tap.
    private long lastEventTime = 0;
    // Largest gap in ms between two taps that still counts as a double tap, on both detection
    // paths.
    private int doubleTapInterval = 230;
    // Guards enableDoubleTapTurnOff so the touch view is added to the window manager at most once;
    // cleared on removal or a failed add.
    private boolean isDoubleTapOverlayOn = false;

    // Carries the delayed proximity decisions from onSensorChanged: what 0 asks to turn off and
    // what 1 to turn on. Both cases re-check the preferences at delivery, so switching a feature
    // off during the delay drops the request, and removeMessages with the same what cancels a
    // pending one.
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            new StringBuilder("Handler receive msg.what = ").append(msg.what);
            switch (msg.what) {
                case 0:
                    if (getBoolPreference("proximitySensorEnable")
                            && getBoolPreference("turnOff")) {

                        // With showClearView set, a covered screen shows ClearViewActivity instead
                        // of being locked.
                        if (getBoolPreference("showClearView")) {
                            showClearViewActivity();
                        } else {
                            lockScreen();
                        }
                    }
                    break;
                case 1:
                    if (getBoolPreference("proximitySensorEnable")
                            && getBoolPreference("turnOn")) {
                        turnOnScreen();
                    }
                    break;
                default:
                    break;
            }
            // Returning false passes the message on to the Handler's own handleMessage, which does
            // nothing here.
            return false;
        }
    });

    // Below Jelly Bean this is true without any keyguard query; from Jelly Bean on it is true only
    // when the keyguard is showing without a PIN, pattern or password. Example: locked with swipe
    // only gives true, locked with a PIN gives false, unlocked gives false.
    private boolean isKeyguardLockedWithoutSecure() {
        new StringBuilder("isKeyguardLockedWithoutSecure = ")
                .append(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && isKeyguardLocked() && !isKeyguardSecure());

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && isKeyguardLocked() && !isKeyguardSecure();
    }

    // Returns defaultValue when the key is missing but 0 when the read throws. Example: an absent
    // hourStartTime gives 22, while a failing provider gives 0, which schedules the shutdown at
    // 00:00 today.
    private int getIntPreference(final String key, final int defaultValue) {
        int result = 0;
        try {
            result = preferences.getInt(key, defaultValue);
            new StringBuilder("Value getIntPreferences ").append(key).append(" = ").append(result);
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }
        return result;
    }

    // Attaches a floating view with its own layout params; an add that throws is swallowed,
    // leaving the view unattached with nothing shown to the user.
    private void addViewToWindow(FloatingView floatingView) {
        try {
            windowManager.addView(floatingView, floatingView.getViewParams());
        } catch (Throwable e) {
            new StringBuilder("addViewToWindow: ").append(e.getMessage());
        }
    }
    // Turn-off path used only by the delayed what 0 message. Unlike turnOffScreen, it also skips
    // in landscape when disableInLandscape is set and does not look at isInputActive; without an
    // active admin it opens MainActivity instead.
    private void lockScreen() {
        try {
            if (!isDeviceAdminActive()) {
                openMainActivity();
            } else {
                // Starts the orientation listener if it is missing or unusable, so isRotated180
                // keeps tracking the device.
                if (orientationListener == null || !orientationListener.canDetectOrientation()) {
                    enableOrientationListener();
                }

                // With the accessibility service enabled, the package comes from window events in
                // currentPackageName; otherwise the foreground app is queried from usage stats or
                // running tasks.
                if ((getBoolPreference("disableInLandscape") && isLandscape())
                        || (getBoolPreference("exceptList") &&
                        (isAccessibilityServiceEnabled(appContext) ?
                                isPackageInExceptList(currentPackageName) : isForegroundInExceptList()))) {
                    return;
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                playSound();
                vibrate();
                devicePolicyManager.lockNow();
            }
        } catch (SecurityException e) {
            new StringBuilder("turnOffScreen: ").append(e.getMessage());
            Toast.makeText(appContext, getString(R.string.need_active_device_administrator),
                    Toast.LENGTH_LONG).show();
        }
    }

    // A null key writes nothing, and a failing write is swallowed.
    private void setBooleanPreference(final String key, final boolean value) {
        try {
            new StringBuilder("setBooleanPreferences key = ").append(key).append(", value = ").append(value);
            SharedPreferences.Editor editor = preferences.edit();
            if (key != null) {
                editor.putBoolean(key, value);
                editor.apply();
            }
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }
    }

    // Posts or removes the ongoing notification under id 6868. Hiding only cancels it while this
    // accessibility service is enabled; otherwise even hide=true builds the notification, since in
    // that case it is the one passed to startForeground.
    private void updateForegroundNotification(final boolean hide) {
        if (hide && isAccessibilityServiceEnabled(appContext)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(6868);
        } else {
            try {
                // Tapping the notification body opens SplashActivity in a fresh task, cleared of
                // earlier activities.
                Intent notificationIntent = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                // With flags 0, a matching existing PendingIntent is returned as it stands rather
                // than updated.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        66666666, notificationIntent, 0);

                // The Stop action broadcasts ACTION_STOP_SERVICE_PRO to SensorBroadcastReceiver;
                // its request code reuses 6868, and FLAG_UPDATE_CURRENT refreshes an existing
                // matching PendingIntent.
                Intent notifyIntent = new Intent(this, SensorBroadcastReceiver.class);
                notifyIntent.setAction("android.intent.action.ACTION_STOP_SERVICE_PRO");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(this,
                        6868, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = null;
                // Lollipop and later set minimum priority plus public visibility, so the full
                // content shows on the lock screen; Jelly Bean to KitKat set only the minimum
                // priority; older versions set neither.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    builder.setOngoing(true);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder = builder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.stop_application_sub))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.setContentIntent(pendingIntent);
                    notification = builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                            notifyPendingIntent).build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    builder.setOngoing(true);
                    builder = builder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.stop_application_sub))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.setContentIntent(pendingIntent);
                    notification = builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                            notifyPendingIntent).build();
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    builder.setOngoing(true);
                    builder = builder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.stop_application_sub))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.setContentIntent(pendingIntent);
                    notification = builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                            notifyPendingIntent).build();
                }

                if (notification != null) {
                    // With the accessibility service enabled, a plain notification is posted under
                    // the same id that the hide branch cancels; otherwise startForeground shows it
                    // and marks the service foreground.
                    if (isAccessibilityServiceEnabled(appContext)) {
                        NotificationManager manager = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(6868, notification);
                    } else {
                        startForeground(6868, notification);
                    }
                }
            } catch (Throwable e) {
                new StringBuilder().append(e.getMessage());
            }
        }
    }

    // Reports whether this class is listed as an enabled accessibility service. Only when
    // ACCESSIBILITY_ENABLED reads 1 is ENABLED_ACCESSIBILITY_SERVICES split on ':' and each entry
    // compared, ignoring case, with package/fully.qualified.ClassName. Example:
    // "x/y.Other:pkg/com.solteno.service.SmartScreenAccessibilityService" matches on its second
    // entry when the package is pkg. A missing setting or any thrown error gives false.
    public static boolean isAccessibilityServiceEnabled(Context context) {
        boolean isEnabled = false;

        try {
            //find the accessibility service string
            String service = context.getPackageName() + "/"
                    + SmartScreenAccessibilityService.class.getCanonicalName();

            //getting if the accessibility service is enabled
            int accessibilityEnabled = 0;
            boolean returnValue = false;
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
                new StringBuilder("Error finding setting, default accessibility to not found: ").append(e.getMessage());
            }
            final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

            if (accessibilityEnabled == 1) {
                //if accessibility is enabled, then go for further checking
                String settingValue = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    colonSplitter.setString(settingValue);
                    while (colonSplitter.hasNext()) {
                        String accessibilityService = colonSplitter.next();

                        if (accessibilityService.equalsIgnoreCase(service)) {
                            //The correct accessibility service is available in the enabled list, return true
                            returnValue = true;
                            break;
                        }
                    }
                }
            }

            return returnValue;
        } catch (Throwable e) {
            new StringBuilder("isAccessibilitySettingsOn: ").append(e.getMessage());
        }

        return isEnabled;
    }

    // Missing keys and read failures both give false, so a feature whose flag was never written
    // stays off.
    private boolean getBoolPreference(final String key) {
        boolean result = false;
        try {
            result = preferences.getBoolean(key, false);

            new StringBuilder("Value getBoolPreferences ").append(key).append(" = ").append(result);
        } catch (Throwable ignored) {

        }
        return result;
    }

    // Used for exceptListCount; a 0 from a missing key or a failure makes the except-list loops
    // check nothing.
    private int getIntPreferenceOrZero(final String key) {
        int result = 0;
        try {
            result = preferences.getInt(key, 0);
            new StringBuilder("Value getIntStringPreferences ").append(key).append(" = ").append(result);
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }
        return result;
    }

    // Caches the alarm manager on first use. A null context falls back to the application context,
    // and null is returned only if neither context is available.
    private AlarmManager getAlarmManager(final Context context) {
        Context serviceContext = context;
        if (serviceContext == null) {
            serviceContext = getApplicationContext();
        }
        if (serviceContext != null && alarmManager == null) {
            alarmManager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    // Turn-on path used by the delayed what 1 message. The first call after enableProximitySensor
    // only clears isReRegisterSensorService. In pocket mode a face-down device keeps the screen
    // off; otherwise sound and vibration play before the wake lock is acquired again.
    private void turnOnScreen() {
        new StringBuilder("turnOnScreen isReRegisterSensorService = ").append(isReRegisterSensorService);
        if (isReRegisterSensorService) {
            isReRegisterSensorService = false;
        } else {
            // Pocket mode: the orientation listener is started if needed, and no wake-up happens
            // while the device lies upside down (145 to 214 degrees).
            if (getBoolPreference("optimizationPocket")) {
                if (orientationListener == null || !orientationListener.canDetectOrientation()) {
                    enableOrientationListener();
                }
                new StringBuilder("isRotate180 = ").append(isRotated180);
                if (isRotated180) {
                    return;
                }
            }
            new StringBuilder("mWakeLockOn = ").append(wakeLock);
            // The field is set in onCreate and enableProximitySensor; this rebuilds it only when
            // it is still null.
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, getClass().getName());
            }
            if (wakeLock != null) {
                // Releasing a held lock first means the acquire below starts from an unheld lock
                // with a fresh 5000 ms timeout.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                playSound();
                vibrate();

                // ACQUIRE_CAUSES_WAKEUP makes this acquire switch the screen on. The lock drops
                // itself 5000 ms after the latest acquire, on the main thread like every other
                // release, and ON_AFTER_RELEASE then lets the screen stay on for the normal timeout.
                wakeLockTimeout = 5000;
                wakeLock.acquire(wakeLockTimeout);
            }
        }
    }

    // Wakes the screen during a call, without the pocket check, sound or vibration.
    private void turnOnScreenNow() {
        new StringBuilder("turnOnScreenNow isReRegisterSensorService = ").append(isReRegisterSensorService);
        // Consumes the same re-registration flag as turnOnScreen, so the first call after enabling
        // the sensor does nothing here either.
        if (isReRegisterSensorService) {
            isReRegisterSensorService = false;
        } else {
            new StringBuilder("mWakeLockOn = ").append(wakeLock);
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, getClass().getName());
            }
            if (wakeLock != null) {
                // Same release-then-acquire as turnOnScreen, keeping the screen on for 5000 ms.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                wakeLockTimeout = 5000;
                wakeLock.acquire(wakeLockTimeout);
            }
        }
    }

    private boolean isDeviceAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    // Reads a delay in ms that is stored as a string. A missing key gives "0", so the message goes
    // out without delay; an unparsable value such as "1s" throws inside the try and leaves the 500
    // ms fallback. Example: "1500" gives 1500.
    private int getTimeOutPreference(final String key) {
        int timeOut = 500;
        try {
            String timeOutString = preferences.getString(key, "0");
            new StringBuilder("Value getIntStringPreferences ").append(key).append(" = ").append(timeOutString);
            timeOut = Integer.parseInt(timeOutString);
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }
        return timeOut;
    }

    // Builds the bubble and its trash target as overlay windows. Any earlier pair is removed
    // first, so repeated calls do not stack views. The trash fills the screen but starts GONE, and
    // the LayoutCoordinator created last ties the bubble to that trash. Every failure is caught,
    // which can leave only part of the pair attached.
    private void showFloatingButton() {
        try {
            try {
                if (windowManager != null && bubbleLayout != null && trashLayout != null) {
                    windowManager.removeViewImmediate(bubbleLayout);
                    windowManager.removeViewImmediate(trashLayout);
                }
            } catch (Throwable e) {
                new StringBuilder("showFloatingButton recycle first: ").append(e.getMessage());
            }
            trashLayout = (BubbleTrashLayout) LayoutInflater.from(appContext)
                    .inflate(R.layout.bubble_trash_layout, null);
            trashLayout.setWindowManager(windowManager);
            // TYPE_TOAST with FLAG_NOT_FOCUSABLE shows the overlay without taking key focus from
            // the app underneath.
            WindowManager.LayoutParams trashParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            trashParams.x = 0;
            trashParams.y = 0;
            trashLayout.setViewParams(trashParams);
            trashLayout.setVisibility(View.GONE);
            addViewToWindow(trashLayout);

            bubbleLayout = (BubbleLayout) LayoutInflater.from(appContext).inflate(R.layout.bubble_layout, null);
            // Removing the bubble writes showFloatingButton=false, so onCreate and the wake-up
            // path do not bring it back.
            bubbleLayout.setOnBubbleRemoveListener(new BubbleLayout.OnBubbleRemoveListener() {
                @Override
                public void onBubbleRemove() {
                    setBooleanPreference("showFloatingButton", false);
                }
            });
            // A tap calls turnOffScreen directly rather than through the handler, so accessibility
            // events cannot cancel it.
            bubbleLayout.setOnBubbleClickListener(new BubbleLayout.OnBubbleClickListener() {
                @Override
                public void onBubbleClick() {
                    if (getBoolPreference("showClearView")) {
                        showClearViewActivity();
                    } else {
                        turnOffScreen();
                    }
                }
            });
            // The bubble sticks to the screen edge after dragging; the window is anchored
            // top-start, so its x and y count from that corner.
            bubbleLayout.setShouldStickToWall(true);
            WindowManager.LayoutParams bubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            bubbleParams.gravity = Gravity.TOP | Gravity.START;
            bubbleLayout.setViewParams(bubbleParams);

            addViewToWindow(bubbleLayout);
            LayoutCoordinator layoutCoordinator = new LayoutCoordinator(appContext, windowManager, trashLayout);
            new StringBuilder("layoutCoordinator = ").append(layoutCoordinator);
            bubbleLayout.setLayoutCoordinator(layoutCoordinator);
        } catch (Throwable e) {
            new StringBuilder("showFloatingButton: ").append(e.getMessage());
        }
    }

    // Calls cleanUp before detaching both windows. The fields keep their views, so a later
    // showFloatingButton first tries to remove them again inside its own try and then builds new
    // ones.
    private void removeFloatingButton() {
        try {
            if (windowManager != null && bubbleLayout != null && trashLayout != null) {
                bubbleLayout.cleanUp();
                windowManager.removeViewImmediate(bubbleLayout);
                windowManager.removeViewImmediate(trashLayout);
            }
        } catch (Throwable e) {
            new StringBuilder("removeFloatingButton: ").append(e.getMessage());
        }
    }

    // The except list is stored as exceptListCount plus the keys exceptListSelected0 to
    // exceptListSelected(count-1). Example: a count of 2 checks exceptListSelected0 and
    // exceptListSelected1 and stops at the first equal package name.
    private boolean isPackageInExceptList(String packageName) {
        int exceptListCount = getIntPreferenceOrZero("exceptListCount");
        boolean inExceptList = false;
        for (int i = 0; i < exceptListCount; ++i) {
            String packageItem = getStringPreference("exceptListSelected" + i);
            if (packageName.equals(packageItem)) {
                inExceptList = true;
                break;
            }
        }

        return inExceptList;
    }

    // A missing key gives an empty string; the initial text is returned only if the read throws.
    private String getStringPreference(final String key) {
        String result = "getStringPreference: ";
        try {
            result = preferences.getString(key, "");
            new StringBuilder("Value getStringPreference ").append(key).append(" = ").append(result);
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }

        return result;
    }

    // Adds a 1x1 transparent overlay at the bottom-start corner. FLAG_NOT_TOUCH_MODAL lets touches
    // elsewhere pass to other windows, while FLAG_WATCH_OUTSIDE_TOUCH still reports them here as
    // outside events, so touches anywhere can reach the listener below.
    private void enableDoubleTapTurnOff() {
        if (isDoubleTapOverlayOn) {
            return;
        }
        try {
            // Raised before the add, so a second call returns early.
            isDoubleTapOverlayOn = true;
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSPARENT
            );
            windowParams.gravity = Gravity.BOTTOM | Gravity.START;
            new StringBuilder("Build.VERSION.SDK_INT = ").append(Build.VERSION.SDK_INT);
            // From API 25 the window becomes TYPE_SYSTEM_ALERT when overlay permission is granted;
            // without it, MainActivity opens and the add is still attempted with TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Settings.canDrawOverlays(appContext)) {
                    windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    openMainActivity();
                }
            }
            if (windowManager != null && touchLayout != null) {
                windowManager.addView(touchLayout, windowParams);
                touchLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        new StringBuilder("onTouch ").append(event);
                        if (getBoolPreference("optimizationDoubleTap")) {
                            // Compares the down times of consecutive touches. Example: a touch at
                            // 1000 ms with lastDownTime 0 differs by 1000, so 1000 is stored; a
                            // touch at 1180 differs by 180, at most 230, and triggers.
                            // lastDownTime is not moved on a trigger, so a third touch at 1350,
                            // 350 after 1000, only starts a new pair.
                            if ((event.getDownTime() - lastDownTime) <= doubleTapInterval) {
                                new StringBuilder().append(event.getDownTime() - lastDownTime)
                                        .append(" turnOffScreenNow");
                                new StringBuilder("isHomeScreen() = ").append(isHomeScreen());
                                // When the launcher is in front, no chat-head service is found and
                                // no secure lock is showing, the screen is turned off or ClearView
                                // is shown after 100 ms; otherwise only an unsecured keyguard gets
                                // the turn-off.
                                if (isHomeScreen() && !isMessengerRunning() && !isKeyguardLockedWithSecure()) {
                                    if (getBoolPreference("showClearView")) {
                                        sendShowClearViewMessage();
                                    } else {
                                        sendTurnOffScreenMessage();
                                    }
                                } else if (isKeyguardLockedWithoutSecure()) {
                                    sendTurnOffScreenMessage();
                                }
                            } else {
                                new StringBuilder().append(event.getDownTime() - lastDownTime)
                                        .append(" set to ").append(event.getDownTime());
                                lastDownTime = event.getDownTime();
                            }
                        }
                        // Returning false leaves the touch unconsumed.
                        return false;
                    }
                });
            }
        } catch (Throwable e) {
            new StringBuilder("enableDoubleTapTurnOff: ").append(e.getMessage());
            // The overlay was not added, so a later enable tries again.
            isDoubleTapOverlayOn = false;
        }
    }

    // The flag is cleared even if removal throws, so a later enable will try to add the view
    // again.
    private void disableDoubleTapTurnOff() {
        try {
            isDoubleTapOverlayOn = false;
            if (windowManager != null && touchLayout != null) {
                windowManager.removeViewImmediate(touchLayout);
            }
        } catch (Throwable e) {
            new StringBuilder("disableDoubleTapTurnOff: ").append(e.getMessage());
        }
    }

    // Decides whether the launcher is in front. The package comes from usage stats above KitKat
    // Watch and from running tasks otherwise. Fallbacks to the running-task lookup cover an empty
    // result, this app, system UI, "android", a listed package, or one package on one
    // manufacturer. The answer is a substring test against getHomeLauncherPackage, so with the
    // "launcher" fallback any package containing "launcher" counts as home.
    private boolean isHomeScreen() {
        String foregroundPackage = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            foregroundPackage = getForegroundPackageUsageStats();
        } else {
            foregroundPackage = getForegroundPackageLegacy();
        }
        if (foregroundPackage == null || foregroundPackage.isEmpty()
                || foregroundPackage.equals(getPackageName())
                || ((Build.MANUFACTURER.toLowerCase().equals("samsung")
                && foregroundPackage.equals("flipboard.boxer.app"))
                || foregroundPackage.equals("om.example.doubletapscreenoff") || foregroundPackage.equals
                ("com.android.systemui") || foregroundPackage.equals("android"))) {
            foregroundPackage = getForegroundPackageLegacy();
        }

        if (foregroundPackage != null && foregroundPackage.contains(getHomeLauncherPackage())) {
            return true;
        } else {
            return false;
        }

    }

    // Replaces the orientation listener with a new one and enables it; callers check
    // canDetectOrientation first. Angles from 145 to 214 degrees count as upside down, and every
    // other angle and ORIENTATION_UNKNOWN do not. Example: 180 and 214 set isRotated180, while 215
    // and 144 clear it. Upside down, with pocket mode on and the screen on, calls turnOffScreen
    // right away.
    private void enableOrientationListener() {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    isRotated180 = false;
                } else if (orientation < 300 && orientation >= 215) {
                    isRotated180 = false;
                } else if (orientation < 145 && orientation >= 60) {
                    isRotated180 = false;
                } else if (orientation < 215 && orientation >= 145) {
                    isRotated180 = true;
                    if (getBoolPreference("optimizationPocket")) {
                        boolean screenOn = false;
                        // Uses isScreenOn up to KitKat and isInteractive after it, both on the
                        // PowerManager fetched in onCreate.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            screenOn = powerManager.isScreenOn();
                        } else {
                            screenOn = powerManager.isInteractive();
                        }
                        if (screenOn) {
                            turnOffScreen();
                        }
                    }
                } else {
                    isRotated180 = false;
                }
            }
        };
        orientationListener.enable();
    }

    // Runs only when exceptMessengerApps is set. It scans up to 100 running services for a class
    // name containing chatheads.service.ChatHeadService; a match shows a toast and blocks the
    // overlay double-tap turn-off.
    private boolean isMessengerRunning() {
        boolean isRunning = false;

        if (appContext != null && getBoolPreference("exceptMessengerApps")) {
            if (activityManager != null) {
                List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
                Iterator<ActivityManager.RunningServiceInfo> iterator = runningServices.iterator();
                while (iterator.hasNext()) {
                    ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                    if (serviceInfo != null &&
                            serviceInfo.service.getClassName().contains("chatheads.service.ChatHeadService")) {
                        isRunning = true;
                        Toast.makeText(appContext, R.string.facebook_messenger_running, Toast.LENGTH_LONG).show();

                        break;
                    }
                }
            }
        }
        return isRunning;
    }

    // Reads the current resource configuration rather than the orientation listener, so it
    // reflects the UI orientation.
    private boolean isLandscape() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // Registers for proximity readings only when turnOn or turnOff is set together with a cover
    // mode (optimizationCover or optimizationNoneCover); otherwise nothing changes.
    // isReRegisterSensorService is raised, so the first callback is ignored.
    private void enableProximitySensor() {
        try {
            boolean needProximitySensor = false;
            if (getBoolPreference("turnOn") || getBoolPreference("turnOff")) {
                needProximitySensor = (getBoolPreference("optimizationCover")
                        || getBoolPreference("optimizationNoneCover"));
            }
            if (needProximitySensor) {
                isReRegisterSensorService = true;
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Each enable replaces the wake lock field with a fresh lock, releasing a held one
                // first so that it cannot keep the screen on.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, getClass().getName());
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                // Without a proximity sensor, both cover modes are switched off in the
                // preferences, so later enables find nothing to do.
                if (proximitySensor != null) {
                    sensorManager.registerListener(this, proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    Toast.makeText(appContext, getString(R.string.do_not_support_proximity),
                            Toast.LENGTH_LONG).show();
                    setBooleanPreference("optimizationCover", false);
                    setBooleanPreference("optimizationNoneCover", false);
                }

                // Also starts the orientation listener used by the pocket checks.
                if (orientationListener == null || !orientationListener.canDetectOrientation()) {
                    enableOrientationListener();
                }
            }

        } catch (Throwable e) {
            // Any failure is treated like a missing sensor: a toast, and both cover modes switched
            // off.
            Toast.makeText(appContext, getString(R.string.do_not_support_proximity),
                    Toast.LENGTH_LONG).show();
            setBooleanPreference("optimizationCover", false);
            setBooleanPreference("optimizationNoneCover", false);
        }
    }

    // Posts the ClearView task 100 ms ahead, so an accessibility event marking input in that
    // window can remove it; if posting throws, the activity opens at once.
    private void sendShowClearViewMessage() {
        try {
            handler.postDelayed(showClearViewTask, 100);
        } catch (Throwable e) {
            new StringBuilder("sendMessageShowClearView: ").append(e.getMessage());
            showClearViewActivity();
        }
    }

    private void disableProximitySensor() {
        // The manager, sensor and orientation listener are nulled, so the next enable fetches them
        // again and enables a new listener.
        if (proximitySensor != null && sensorManager != null) {
            sensorManager.unregisterListener(this, proximitySensor);
            sensorManager.unregisterListener(this);
            sensorManager = null;
            proximitySensor = null;
        }
        // The listener is disabled and dropped only while it can detect orientation; otherwise the
        // field keeps it until the next enable replaces it.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // The same 100 ms delayed post as sendShowClearViewMessage, but for turnOffScreen.
    private void sendTurnOffScreenMessage() {
        try {
            handler.postDelayed(turnOffScreenTask, 100);
        } catch (Throwable e) {
            new StringBuilder("sendMessageTurnOffScreen: ").append(e.getMessage());
            turnOffScreen();
        }
    }

    // Master switch. Unlike the other boolean reads, a missing key counts as on; a read failure
    // still gives false.
    private boolean isSwitchEnabled() {
        boolean result = false;
        try {
            result = preferences.getBoolean("switchEnable", true);
        } catch (Throwable ignored) {

        }
        return result;
    }

    // Removes any queued turn-off before posting one, so at most one is pending, and it runs on
    // the next main-loop turn rather than after 100 ms.
    private void tryTurnOffScreenUseHandler() {
        try {
            handler.removeCallbacks(turnOffScreenTask);
            handler.post(turnOffScreenTask);
        } catch (Throwable e) {
            new StringBuilder("tryTurnOffScreenUseHandler: ").append(e.getMessage());
            turnOffScreen();
        }
    }

    // Created on the thread that constructs the service, so its tasks run there. The two tasks
    // below are single instances, which lets removeCallbacks cancel exactly them.
    private Handler handler = new Handler();
    private Runnable turnOffScreenTask = new Runnable() {
        @Override
        public void run() {
            turnOffScreen();
        }
    };

    private Runnable showClearViewTask = new Runnable() {
        @Override
        public void run() {
            showClearViewActivity();
        }
    };

    // Direct turn-off used by the bubble, the orientation listener, calls in onSensorChanged and
    // the posted task. It opens MainActivity without an active admin and returns while
    // isInputActive is set or the current app is excepted. Otherwise it releases the wake lock,
    // plays sound, vibrates and calls lockNow; landscape is not checked here.
    final void turnOffScreen() {
        try {
            if (!isDeviceAdminActive()) {
                openMainActivity();
            } else {
                if (isInputActive) {
                    return;
                } else if (getBoolPreference("exceptList") &&
                        (isAccessibilityServiceEnabled(appContext) ?
                                isPackageInExceptList(currentPackageName) : isForegroundInExceptList())) {
                    return;
                } else {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    playSound();
                    vibrate();
                    devicePolicyManager.lockNow();
                }
            }
        } catch (SecurityException e) {
            new StringBuilder().append(e.getMessage());
            Toast.makeText(appContext, getString(R.string.need_active_device_administrator),
                    Toast.LENGTH_LONG).show();
        }
    }

    // MediaPlayer.create returns null when the resource cannot be prepared; the next call then
    // throws, and the throw is caught. Each player releases itself once playback completes.
    private void playSound() {
        if (getBoolPreference("playSound")) {
            try {
                MediaPlayer sound = MediaPlayer.create(this, R.raw.sound);
                sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                sound.start();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // Vibrates for 100 ms, then sleeps the calling thread for the same 100 ms before cancelling,
    // so the lock that follows waits until the buzz ends.
    private void vibrate() {
        if (getBoolPreference("vibrate")) {
            Vibrator vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(100);
            try {
                Thread.sleep(100);
                vib.cancel();
            } catch (Throwable e) {
                new StringBuilder().append(e.getMessage());
            }

        }
    }

    private void cancelSleepTimers() {
        if (getAlarmManager(appContext) != null) {
            Intent intentService = new Intent(appContext, SmartScreenAccessibilityService.class);
            intentService.setData(Uri.parse("timer://" + 1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intentService, 0);
            getAlarmManager(appContext).cancel(pendingIntent);
            pendingIntent.cancel();

            Intent intentService2 = new Intent(appContext, SmartScreenAccessibilityService.class);
            intentService2.setData(Uri.parse("timer://" + 2));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intentService2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            PendingIntent piService2 = PendingIntent.getService(appContext, 0, intentService2, 0);
            getAlarmManager(appContext).cancel(piService2);
            piService2.cancel();
        }
    }

    // Drops the preference listener, and stopForeground(true) also removes the notification it
    // showed.
    private void releaseServiceResources() {
        preferences.unregisterListener(this);
        stopForeground(true);
    }

    // Fallback used when the accessibility service is off. A null from usage stats is retried with
    // running tasks; a null from both, or any error, gives false.
    private boolean isForegroundInExceptList() {
        boolean inExceptList = false;
        try {
            String packageName = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                packageName = getForegroundPackageUsageStats(); //use usageEvent for L
            } else {
                packageName = getForegroundPackageLegacy(); //use this method for KitKat
            }
            if (packageName == null) {
                packageName = getForegroundPackageLegacy();
            }
            if (packageName != null) {
                int size = getIntPreferenceOrZero("exceptListCount");
                for (int i = 0; i < size; ++i) {
                    String packageItem = getStringPreference("exceptListSelected" + i);
                    if (packageName.equals(packageItem)) {
                        inExceptList = true;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }
        return inExceptList;
    }

    private String getForegroundPackageLegacy() {
        String foregroundName = null;
        // Newer systems list only this app's own tasks, so the list may be empty.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // Returns the package of the first task's top activity, or null when the list is empty.
        if (!tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
            foregroundName = foregroundTaskInfo.topActivity.getPackageName();
        }

        return foregroundName;
    }

    // Without usage-access permission, opens MainActivity and returns null. Otherwise it queries
    // daily usage stats for the last hour and picks the package with the latest last-used time.
    // Example: A used 5 minutes ago and B used 1 minute ago gives B. With equal times, the entry
    // listed later wins, as its map key replaces the earlier one.
    private String getForegroundPackageUsageStats() {
        String foregroundAppPackageName = null;
        if (!hasUsageStatsPermission()) {
            try {
                openMainActivity();
            } catch (Throwable e) {
                new StringBuilder("showDialogGetPermissionUsageHistory: ").append(e.getMessage());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                @SuppressWarnings("ResourceType") UsageStatsManager usm = (UsageStatsManager)
                        getSystemService("usagestats");
                long time = System.currentTimeMillis();
                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        time - 1000 * 60 * 60, time);
                if (appList != null) {
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                    for (UsageStats usageStats : appList) {
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        foregroundAppPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    }
                }
            }
        }
        return foregroundAppPackageName;
    }

    // Resolves the default home activity for ACTION_MAIN with CATEGORY_HOME and returns its
    // package.
    private String getHomeLauncherPackage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        String packageName = null;
        if (packageManager != null) {
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
            }
        }
        // Used when no home activity resolves, or only the system chooser ("android") does, so the
        // result is never null or empty.
        if (packageName == null || packageName.isEmpty() || packageName.equals("android")) {
            packageName = "launcher";
        }
        return packageName;
    }

    // Before Lollipop no usage access is needed and true is returned. From Lollipop only
    // MODE_ALLOWED counts, so a default or ignored mode gives false, as does any error.
    private boolean hasUsageStatsPermission() {
        boolean isHave = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                @SuppressWarnings("ResourceType") int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getPackageName());
                isHave = (mode == AppOpsManager.MODE_ALLOWED);
            } else {
                isHave = true;
            }
        } catch (Throwable e) {
            new StringBuilder("isHaveUsagePermission: ").append(e.getMessage());
        }
        return isHave;
    }

    // Brings MainActivity up in a new task with CLEAR_TOP and hideLayoutIntro set; used when
    // admin, overlay or usage access is missing.
    private void openMainActivity() {
        Intent dialogIntent = new Intent(appContext, MainActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.putExtra("hideLayoutIntro", true);
        startActivity(dialogIntent);
    }

    // Below Jelly Bean the keyguard is not queried and true is returned.
    private boolean isKeyguardLocked() {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && keyguardManager.isKeyguardLocked();
        new StringBuilder("isKeyguardLocked = ").append(result);
        return result;
    }

    // Also true below Jelly Bean; from Jelly Bean on, true when a PIN, pattern or password is set.
    private boolean isKeyguardSecure() {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && keyguardManager.isKeyguardSecure();
        new StringBuilder("isKeyguardSecure = ").append(result);
        return result;
    }

    // True below Jelly Bean; from Jelly Bean on, true only when the keyguard is both locked and
    // secured. Example: a PIN set but the device unlocked gives false.
    private boolean isKeyguardLockedWithSecure() {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && isKeyguardLocked() && isKeyguardSecure();
        new StringBuilder("isKeyguardLockedWithSecure = ").append(result);
        return result;
    }

    // Shows ClearViewActivity in place of locking, with the same landscape and except-list gates
    // as lockScreen but no admin check. NO_HISTORY keeps the activity out of the back stack once
    // the user leaves it.
    public final void showClearViewActivity() {
        if (orientationListener == null || !orientationListener.canDetectOrientation()) {
            enableOrientationListener();
        }
        if ((getBoolPreference("disableInLandscape") &&
                isLandscape())
                || (getBoolPreference("exceptList") &&
                (isAccessibilityServiceEnabled(appContext) ? isPackageInExceptList(currentPackageName) :
                        isForegroundInExceptList()))) {
            return;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        playSound();
        vibrate();
        Intent intent = new Intent(appContext, ClearViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    // Ignores all events while the master switch is off. Each event type updates isInputActive
    // from its class or package, window changes record currentPackageName, and launcher clicks
    // feed the second double-tap detector. Any event that marks input cancels both pending tasks
    // and then clears the flag again.
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        new StringBuilder("Accessibility - onAccessibilityEvent: ").append(event);
        if (event != null && isSwitchEnabled()) {
            CharSequence packageName = event.getPackageName();
            CharSequence className = event.getClassName();
            int eventType = event.getEventType();
            switch (eventType) {
                case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    isInputActive = className != null && className.toString().contains("EditText");
                    // Handles launcher clicks only, and only with optimizationDoubleTap set; the
                    // event time plays the part of the touch down time.
                    if (getBoolPreference("optimizationDoubleTap") && packageName.toString().
                            contains(getHomeLauncherPackage())) {

                        long currentDownTime = event.getEventTime();
                        // Example: clicks at 4850 and 5000 ms differ by 150, at most 230, and
                        // trigger. lastEventTime stays at 4850, so only a later click more than
                        // 230 ms after it starts a new pair.
                        if ((currentDownTime - lastEventTime) <= doubleTapInterval) {
                            new StringBuilder().append(currentDownTime - lastEventTime).append(" turnOffScreenNow");
                            // Below Jelly Bean, isKeyguardLockedWithSecure is always true, so
                            // control goes to the else branch, where isKeyguardLockedWithoutSecure
                            // is also true and the screen is turned off. From Jelly Bean on, a
                            // secured locked keyguard fails both checks and nothing happens.
                            if (!isKeyguardLockedWithSecure()) {
                                if (getBoolPreference("showClearView")) {
                                    try {
                                        // Runs ClearView on the next loop turn, replacing any
                                        // pending one, instead of using the 100 ms delayed post.
                                        handler.removeCallbacks(showClearViewTask);
                                        handler.post(showClearViewTask);
                                    } catch (Throwable e) {
                                        new StringBuilder("tryShowClearViewUseHandler: ").append(e.getMessage());
                                        showClearViewActivity();
                                    }
                                } else {
                                    tryTurnOffScreenUseHandler();
                                }
                            } else {
                                if (isKeyguardLockedWithoutSecure()) {
                                    tryTurnOffScreenUseHandler();
                                }
                            }
                        } else {
                            new StringBuilder().append(currentDownTime - lastEventTime).append(" set to ")
                                    .append(currentDownTime);
                            lastEventTime = currentDownTime;
                        }
                    }
                    break;
                case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                    isInputActive = className != null && className.toString().contains("EditText");
                    break;
                case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                    isInputActive = true;
                    break;
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    // Records the foreground package and leaves isInputActive as it was.
                    currentPackageName = packageName != null ? packageName.toString() : "";
                    break;
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    isInputActive = className != null && className.toString().contains("Toast");
                    break;
                case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                    isInputActive = className != null && className.toString().contains("inputmethod");
                    break;
                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                    // Content changes from a keyboard package count as input. For a search or
                    // launcher package they count only when the event has a content description or
                    // an item count other than -1.
                    isInputActive = packageName != null && packageName.toString().contains("inputmethod");
                    if (!isInputActive) {
                        CharSequence contentDescription = event.getContentDescription();
                        isInputActive = packageName != null && (packageName.toString().contains
                                ("googlequicksearchbox")
                                || packageName.toString().contains("com.sec.android.app.launcher"))
                                && (contentDescription != null || event.getItemCount() != -1);
                    }
                    break;
                case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                    isInputActive = packageName != null && (packageName.toString().contains
                            ("googlequicksearchbox")
                            || packageName.toString().contains("com.sec.android.app.launcher"));
                    break;
                case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                    isInputActive = true;
                    break;
                case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                    if (packageName != null && (packageName.toString().contains("googlequicksearchbox")
                            || packageName.toString().contains("com.sec.android.app.launcher"))
                            && className != null && className.toString().contains("SuggestionGridLayout")) {
                        isInputActive = true;
                    }
                    break;
                default:
                    // Any other event type clears the input mark.
                    isInputActive = false;
                    break;
            }
            // Cancelling here stops a queued double-tap turn-off while the user types or searches.
            if (isInputActive) {
                try {
                    handler.removeCallbacks(turnOffScreenTask);
                    handler.removeCallbacks(showClearViewTask);
                    isInputActive = false;
                } catch (Throwable e) {
                    new StringBuilder("removeCallbacks turn off screen: ").append(e.getMessage());
                    isInputActive = false;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Fetches the system services and creates the wake lock and the touch view before any feature
    // is enabled, since the enable methods use them. With the master switch on, it shows or hides
    // the notification, enables each feature whose preference is set, and clears shutdownBySleep
    // so later lifecycle callbacks may request a restart again.
    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        preferences = PreferencesProvider.getInstance(this);
        preferences.registerListener(this);
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, getClass().getName());
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        packageManager = getPackageManager();
        touchLayout = new LinearLayout(appContext);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        new StringBuilder("onCreate()... switchEnable = ").append(isSwitchEnabled());

        if (isSwitchEnabled()) {
            updateForegroundNotification(getBoolPreference("hideNotification"));
            if (getBoolPreference("proximitySensorEnable")) {
                enableProximitySensor();
            }
            if (getBoolPreference("optimizationDoubleTap")) {
                enableDoubleTapTurnOff();
            }
            if (getBoolPreference("showFloatingButton")) {
                showFloatingButton();
            }
            setBooleanPreference("shutdownBySleep", false);
        }
    }

    @Override
    public void onDestroy() {
        // While the switch and at least one feature are on, and the stop did not come from the
        // sleep schedule, a restart broadcast is sent. Either way this instance tears down.
        if (isSwitchEnabled() && (getBoolPreference("proximitySensorEnable")
                || getBoolPreference("optimizationDoubleTap") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        }
        // Teardown runs in every case: sensor and orientation listener, then the touch overlay and
        // the bubble, then the preference listener and the notification.
        disableProximitySensor();
        disableDoubleTapTurnOff();
        removeFloatingButton();
        releaseServiceResources();
        super.onDestroy();
    }

    // Shows the notification again, unhidden, and forgets the current package, so except-list
    // checks stop matching it.
    @Override
    public void onInterrupt() {
        updateForegroundNotification(false);
        currentPackageName = "";
    }

    // While the switch and a feature are on and no scheduled sleep is active, only a restart
    // broadcast is sent and this instance keeps all its resources; otherwise everything is torn
    // down before the superclass call.
    @Override
    public void onLowMemory() {
        if (isSwitchEnabled() && (getBoolPreference("proximitySensorEnable")
                || getBoolPreference("optimizationDoubleTap") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        } else {
            disableProximitySensor();
            disableDoubleTapTurnOff();
            removeFloatingButton();
            releaseServiceResources();
            super.onLowMemory();
        }
    }

    // Makes the proximity decisions; the first reading after registration is dropped through
    // isReRegisterSensorService. A reading of exactly 0 counts as near. During a call the screen
    // is switched directly; outside a call, the cover modes schedule delayed handler messages and
    // pocket mode adds an immediate off request. Every exception is swallowed.
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            new StringBuilder("onSensorChanged isReRegisterSensorService = ").append(isReRegisterSensorService);
            if (isReRegisterSensorService) {
                isReRegisterSensorService = false;
            } else {
                float distance = event.values[0];
                boolean near = distance == 0;
                boolean screenOn = true;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    screenOn = powerManager.isScreenOn();
                } else {
                    screenOn = powerManager.isInteractive();
                }
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                }

                int callState = telephonyManager.getCallState();
                // During a call, near with the screen on turns it off unless the phone is still
                // ringing, and any reading while the screen is off wakes it through
                // turnOnScreenNow. Example: ringing with the screen on does nothing, while
                // off-hook with the screen off wakes it even on a near reading.
                if ((callState == TelephonyManager.CALL_STATE_RINGING)
                        || (callState == TelephonyManager.CALL_STATE_OFFHOOK)) {
                    boolean isRinging = callState == TelephonyManager.CALL_STATE_RINGING;
                    if (near && screenOn && !isRinging) {
                        turnOffScreen();
                    } else if (!screenOn) {
                        turnOnScreenNow();
                    }
                } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    // Cover mode: covering a lit screen schedules what 0 after timeOutOff, and
                    // uncovering before it fires removes it. Uncovering a dark screen schedules
                    // what 1 after timeOutOn, and covering again removes it. Example: timeOutOff
                    // "1000" with the cover closed locks after 1 s unless opened sooner.
                    if (getBoolPreference("optimizationCover")) {
                        int interruptTimeOff = getTimeOutPreference("timeOutOff");
                        int interruptTimeOn = getTimeOutPreference("timeOutOn");
                        if (event.values[0] == 0) {
                            if (screenOn) {
                                Message msg = new Message();
                                msg.what = 0;
                                messageHandler.sendMessageDelayed(msg, interruptTimeOff);
                            } else {
                                messageHandler.removeMessages(1);
                            }
                        } else {
                            if (screenOn) {
                                messageHandler.removeMessages(0);
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                messageHandler.sendMessageDelayed(msg, interruptTimeOn);
                            }
                        }
                    } else if (getBoolPreference("optimizationNoneCover")) {
                        int interruptTimeOff = getTimeOutPreference("timeOutOff");
                        int interruptTimeOn = getTimeOutPreference("timeOutOn");
                        if (event.values[0] == 0) {
                            if (screenOn) {
                                Message msg = new Message();
                                msg.what = 0;
                                messageHandler.sendMessageDelayed(msg, interruptTimeOff);
                            } else {
                                Message msg = new Message();
                                msg.what = 1;
                                messageHandler.sendMessageDelayed(msg, interruptTimeOn);
                            }
                        } else {
                            if (screenOn) {
                                messageHandler.removeMessages(0);
                            } else {
                                messageHandler.removeMessages(1);
                            }
                        }
                    }

                    // Pocket mode: near, upside down and lit queues what 0 with no delay, which
                    // still passes the proximitySensorEnable and turnOff checks in messageHandler.
                    if (getBoolPreference("optimizationPocket")
                            && event.values[0] == 0 && isRotated180 && screenOn) {
                        Message msg = new Message();
                        msg.what = 0;
                        messageHandler.sendMessageDelayed(msg, 0);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onServiceConnected() {
        // Drops the foreground state once the accessibility service connects.
        // updateForegroundNotification then posts or cancels the notification according to
        // hideNotification and the enabled-service check.
        stopForeground(true);
        this.updateForegroundNotification(getBoolPreference("hideNotification"));
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // All event types are delivered, which the switch in onAccessibilityEvent relies on.
        // notificationTimeout coalesces events of one type within 100 ms.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        info.notificationTimeout = 100L;
        this.setServiceInfo(info);
    }

    // Acts on the first known extra found, in a fixed order, so an intent carrying several extras
    // applies only the first. A null intent, as a sticky restart may deliver, changes nothing, and
    // every path returns START_STICKY.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // True re-posts the notification and re-enables double tap and proximity according to
            // their preferences; false hides the notification, disables both and stops the
            // service.
            if (intent.hasExtra("extraStopEverything")) {
                boolean stopEverything = intent.getBooleanExtra("extraStopEverything", false);
                if (stopEverything) {
                    this.updateForegroundNotification(getBoolPreference("hideNotification"));
                    if (getBoolPreference("optimizationDoubleTap")) {
                        enableDoubleTapTurnOff();
                    }
                    if (getBoolPreference("proximitySensorEnable")) {
                        enableProximitySensor();
                    }
                } else {
                    this.updateForegroundNotification(true);
                    disableDoubleTapTurnOff();
                    disableProximitySensor();
                    stopSelf();
                }
            } else if (intent.hasExtra("extraProximitySensor")) {
                boolean proximitySensor = intent.getBooleanExtra("extraProximitySensor", false);
                if (proximitySensor) {
                    enableProximitySensor();
                } else {
                    disableProximitySensor();
                }
            } else if (intent.hasExtra("extraSleepService")) {
                boolean isShutdownService = intent.getBooleanExtra("extraSleepService", false);
                if (isShutdownService) {
                    if (shutdownSkipped) {
                        shutdownSkipped = false;
                    } else {
                        setBooleanPreference("shutdownBySleep", true);
                        this.updateForegroundNotification(true);
                        disableDoubleTapTurnOff();
                        disableProximitySensor();
                        stopSelf();
                    }
                } else {
                    if (wakeUpSkipped) {
                        wakeUpSkipped = false;
                    } else {
                        setBooleanPreference("shutdownBySleep", false);
                        // A memory callback during the sleep may have dropped the preference
                        // listener and the bubble, so both come back with the rest.
                        preferences.registerListener(this);
                        this.updateForegroundNotification(getBoolPreference("hideNotification"));
                        if (getBoolPreference("optimizationDoubleTap")) {
                            enableDoubleTapTurnOff();
                        }
                        if (getBoolPreference("proximitySensorEnable")) {
                            enableProximitySensor();
                        }
                        if (getBoolPreference("showFloatingButton")) {
                            showFloatingButton();
                        }
                    }
                }
            } else if (intent.hasExtra("EXTRA_DOUBLE_TAP_TURN_OFF")) {
                boolean enable = intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);
                if (enable) {
                    enableDoubleTapTurnOff();
                } else {
                    disableDoubleTapTurnOff();
                }
            } else if (intent.hasExtra("EXTRA_ENABLE_SENSOR")) {
                boolean isEnableSensor = intent.getBooleanExtra("EXTRA_ENABLE_SENSOR", false);
                if (isEnableSensor) {
                    enableProximitySensor();
                } else {
                    disableProximitySensor();
                }
            } else if (intent.hasExtra("extraRealTimeService")) {
                // True switches the master flag off and stops the service; false does nothing.
                boolean stopService = intent.getBooleanExtra("extraRealTimeService", false);
                if (stopService) {
                    setBooleanPreference("switchEnable", false);
                    this.updateForegroundNotification(true);
                    disableDoubleTapTurnOff();
                    disableProximitySensor();
                    stopSelf();
                }
            } else if (intent.hasExtra("EXTRA_SHOW_FLOATING")) {
                boolean enable = intent.getBooleanExtra("EXTRA_SHOW_FLOATING", false);
                if (enable) {
                    showFloatingButton();
                } else {
                    removeFloatingButton();
                }
            } else if (intent.hasExtra("extraHideNotification")) {
                // Shows or hides the notification as the extra says.
                this.updateForegroundNotification(intent.getBooleanExtra("extraHideNotification", false));
            } else if (intent.hasExtra("extraSetSleepTime")) {
                long currentTime;
                boolean isSetSleepTime = intent.getBooleanExtra("extraSetSleepTime", false);
                if (isSetSleepTime) {
                    cancelSleepTimers();
                    // Without an alarm manager, the old alarms stay cancelled and nothing new is
                    // scheduled.
                    if (getAlarmManager(appContext) == null) {
                        return START_STICKY;
                    }

                    int hourOfDayStart = getIntPreference("hourStartTime", 22);
                    int minuteStart = getIntPreference("minuteStartTime", 0);
                    Calendar calendarTimeStart = Calendar.getInstance();
                    calendarTimeStart.setTimeInMillis(System.currentTimeMillis());
                    calendarTimeStart.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
                    calendarTimeStart.set(Calendar.MINUTE, minuteStart);
                    calendarTimeStart.set(Calendar.SECOND, 0);
                    calendarTimeStart.set(Calendar.MILLISECOND, 0);
                    long timeSetStart = calendarTimeStart.getTimeInMillis();
                    currentTime = System.currentTimeMillis();
                    new StringBuilder("timeSet shutdown = ").append(timeSetStart).append(", currentTime = ")
                            .append(currentTime);
                    // Example: at 22:30 a 22:00 start lies in the past, so the alarm fires at
                    // once; shutdownSkipped makes that delivery only clear the flag, and the real
                    // shutdown happens at 22:00 the next day.
                    if (timeSetStart < currentTime) {
                        shutdownSkipped = true;
                    } else {
                        shutdownSkipped = false;
                    }
                    Intent intentService = new Intent(appContext, SmartScreenAccessibilityService.class);
                    intentService.setData(Uri.parse("timer://" + 1));
                    intentService.putExtra("extraSleepService", true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intentService, 0);
                    getAlarmManager(appContext).setRepeating(AlarmManager.RTC_WAKEUP, timeSetStart,
                            AlarmManager.INTERVAL_DAY, pendingIntent);
                    new StringBuilder("Set shutdown service at ").append(hourOfDayStart).append(":")
                            .append(minuteStart);

                    int hourOfDayStop = getIntPreference("hourStopTime", 23);
                    int minuteStop = getIntPreference("minuteStopTime", 0);
                    Calendar calendarTimeStop = Calendar.getInstance();
                    calendarTimeStop.setTimeInMillis(System.currentTimeMillis());
                    calendarTimeStop.set(Calendar.HOUR_OF_DAY, hourOfDayStop);
                    calendarTimeStop.set(Calendar.MINUTE, minuteStop);
                    calendarTimeStop.set(Calendar.SECOND, 0);
                    calendarTimeStop.set(Calendar.MILLISECOND, 0);
                    long timeSetStop = calendarTimeStop.getTimeInMillis();
                    currentTime = System.currentTimeMillis();
                    new StringBuilder("timeSet wakeup = ").append(timeSetStop).append(", currentTime = ")
                            .append(currentTime);
                    // The same past-time rule applies to the wake-up alarm. Example: at 22:30 a
                    // 23:00 stop is still ahead, so wakeUpSkipped is false and features return at
                    // 23:00.
                    if (timeSetStop < currentTime) {
                        wakeUpSkipped = true;
                    } else {
                        wakeUpSkipped = false;
                    }
                    Intent intent2 = new Intent(appContext, SmartScreenAccessibilityService.class);
                    intent2.setData(Uri.parse("timer://" + 2));
                    intent2.putExtra("extraSleepService", false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    PendingIntent pendingIntent2 = PendingIntent.getService(appContext, 0, intent2, 0);
                    getAlarmManager(appContext).setRepeating(AlarmManager.RTC_WAKEUP, timeSetStop,
                            AlarmManager.INTERVAL_DAY, pendingIntent2);
                    new StringBuilder("Set wakeup service at ").append(hourOfDayStop).append(":").append(minuteStop);
                } else {
                    cancelSleepTimers();
                }
            }
        }

        return START_STICKY;
    }

    // Follows the same rule as onLowMemory when the app's task is removed.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (isSwitchEnabled() && (getBoolPreference("proximitySensorEnable")
                || getBoolPreference("optimizationDoubleTap") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        } else {
            disableProximitySensor();
            disableDoubleTapTurnOff();
            removeFloatingButton();
            releaseServiceResources();
            super.onTaskRemoved(rootIntent);
        }
    }

    // Follows the same rule for every trim level: a restart broadcast while features are active,
    // full teardown otherwise.
    @Override
    public void onTrimMemory(int level) {
        if (isSwitchEnabled() && (getBoolPreference("proximitySensorEnable")
                || getBoolPreference("optimizationDoubleTap") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
            Intent broadcastIntent = new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO");
            sendBroadcast(broadcastIntent);
        } else {
            disableProximitySensor();
            disableDoubleTapTurnOff();
            removeFloatingButton();
            releaseServiceResources();
            super.onTrimMemory(level);
        }
    }
}
