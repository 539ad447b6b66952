package com.solteno.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.MainActivityMiUi;
import com.solteno.util.PrefHelper;

/**
 * The launcher: opens the main screen that fits the system, MainActivityMiUi on MIUI.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefHelper.isMiUi()) {
            startActivity(new Intent(this, MainActivityMiUi.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
