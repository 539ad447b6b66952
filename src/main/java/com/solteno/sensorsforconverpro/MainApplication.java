/*
 * Sets up the application process: it installs multidex support and applies the language stored
 * under "changeLanguage", both at start-up and whenever that preference changes. applyLanguage is
 * called once in onCreate and again from the preference listener, and it replaces both the default
 * Locale and the resource configuration.
 */
package com.solteno.sensorsforconverpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.preference.PreferenceManager;

import com.solteno.util.PrefHelper;

import java.util.Locale;

public class MainApplication extends MultiDexApplication implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static String logTag = "MainApplication";

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        applyLanguage();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    // The language chosen on the utility screen holds for this start and the screens opened after a change.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("changeLanguage".equals(key))
        {
            applyLanguage();
        }
    }

    private void applyLanguage()
    {
        String language = PrefHelper.getString(this, "changeLanguage");
        // An empty value keeps the system language; a value such as "de" becomes the default
        // locale and is pushed into the resource configuration.
        if (!language.isEmpty())
        {
            Locale.setDefault(new Locale(language));
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = Locale.getDefault();
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }
}
