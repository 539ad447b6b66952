/*
 * Wraps the app's default shared preferences in typed getters and setters and adds device checks:
 * whether a proximity sensor and the accessibility service are present, and whether the MIUI
 * version property is set. The feature getters read fixed keys through getBoolean, so an unset key
 * reads as false, and isWallpaperServiceMode simply follows isMiUi.
 */
package com.solteno.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Reads and writes the default shared preferences, and tells what the device offers.
 */
public class PrefHelper {

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, and unlike getInt the caller cannot choose another
        // default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A missing key yields the empty string.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    // The master switch of the main screen.
    public static boolean isSwitchEnabled(Context context) {
        return getBoolean(context, "switchEnable");
    }

    public static boolean isProximityEnabled(Context context) {
        return getBoolean(context, "proximitySensorEnable");
    }

    public static boolean hasProximitySensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service and a device with no proximity sensor both give false.
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }

    public static boolean isAccessibilitySupported(Context context) {
        return context.getSystemService(Context.ACCESSIBILITY_SERVICE) != null;
    }

    // MIUI sets the system property ro.miui.ui.version.name, for example "V8".
    public static boolean isMiUi() {
        try {
            // SystemProperties is not in the public SDK, so it is looked up by name and its static
            // get(String) is invoked by reflection with a null receiver.
            Object version = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) version);
        } catch (Throwable e) {
            return false;
        }
    }

    // On MIUI the service runs as a live wallpaper.
    public static boolean isWallpaperServiceMode() {
        return isMiUi();
    }
}
