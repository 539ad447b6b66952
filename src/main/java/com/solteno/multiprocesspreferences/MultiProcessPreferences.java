package com.solteno.multiprocesspreferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings screens' preferences as a service reads them: each read opens the file again,
 * so a write from another process is seen.
 */
public class MultiProcessPreferences {

    public interface OnChangeListener {
        // Called with the key of each preference written while the listener is registered.
        default void onPreferenceChanged(String key) {
        }
    }

    private final Context context;
    private final Map<OnChangeListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    MultiProcessPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences().edit();
    }

    // Registering a listener again replaces its earlier registration.
    public void registerListener(final OnChangeListener listener) {
        unregisterListener(listener);
        SharedPreferences.OnSharedPreferenceChangeListener changeListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        listener.onPreferenceChanged(key);
                    }
                };
        listeners.put(listener, changeListener);
        preferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    public void unregisterListener(OnChangeListener listener) {
        SharedPreferences.OnSharedPreferenceChangeListener changeListener = listeners.remove(listener);
        if (changeListener != null) {
            preferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        }
    }
}
