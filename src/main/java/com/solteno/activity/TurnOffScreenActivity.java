/*
 * Acts on each launch and then closes itself. If the "showClearView" preference is set, it opens
 * ClearViewActivity. Otherwise, if the TurnOffReceiver admin component is active, it locks the
 * device now. If not, it opens the main screen, picking the MiUi variant when PrefHelper.isMiUi()
 * is true. prefs is static, so every instance reloads the same shared preferences object into it.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solteno.util.PrefHelper;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.MainActivityMiUi;
import com.solteno.sensorsforconverpro.R;

/**
 * Activity that shows the clear view, locks the screen, or opens the main app
 * when the app is not a device administrator.
 */

public class TurnOffScreenActivity extends Activity {

    private static SharedPreferences prefs;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private Context appContext;

    /**
     * Returns the stored flag, or false if the key is missing or the read throws, for example
     * while prefs is still null.
     */
    private static boolean getBoolPreference(String key) {
        try {
            boolean val = prefs.getBoolean(key, false);
            new StringBuilder("Value getBoolPreferences ").append(key).append(" = ").append(val);
            return val;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // appContext is unset on every new instance, so this block runs once per creation.
        if (appContext == null) {
            appContext = getApplicationContext();
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (getBoolPreference("showClearView")) {
                Intent intent = new Intent(appContext, ClearViewActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the
                // application context rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                try {
                    // if app is not device administrator
                    if (!devicePolicyManager.isAdminActive(adminComponent)) {
                        if (PrefHelper.isMiUi()) {                        
                            Intent intent = new Intent(appContext, MainActivityMiUi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // CLEAR_TOP closes anything above an existing main activity in its
                            // task. The hideLayoutIntro extra is read by the main activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("hideLayoutIntro", true);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(appContext, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("hideLayoutIntro", true);
                            startActivity(intent);
                        }
                    } else {
                        // if app is device administrator
                        devicePolicyManager.lockNow();
                    }
                } catch (Throwable e) {                
                    new StringBuilder().append(e.getMessage());
                    // Reached if the admin check or lockNow throws; the message tells the user
                    // device administrator rights are needed.
                    Toast.makeText(appContext, getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG)
                            .show();
                }
            }
            // Finishing right away in every branch keeps this activity from staying on screen.
            finish();
        }
    }    
}
