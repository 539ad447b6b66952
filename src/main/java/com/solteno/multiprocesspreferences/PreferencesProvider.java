package com.solteno.multiprocesspreferences;

import android.content.Context;

/**
 * Hands out the preferences that the settings screens write, for a service to read.
 */
public class PreferencesProvider {

    public static MultiProcessPreferences getInstance(Context context) {
        return new MultiProcessPreferences(context.getApplicationContext());
    }
}
