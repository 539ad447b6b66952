package com.solteno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;
import com.solteno.util.PrefHelper;

/**
 * Takes the notification's Stop, which stops the service and the switch, and the restart
 * broadcast of a service that was killed while enabled.
 */
public class SensorBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PrefHelper.isWallpaperServiceMode()
                ? SmartScreenWallpaperService.class : SmartScreenAccessibilityService.class);
        if ("android.intent.action.ACTION_STOP_SERVICE_PRO".equals(intent.getAction())) {
            serviceIntent.putExtra("extraRealTimeService", true);
            context.startService(serviceIntent);
        } else if ("android.intent.action.ACTION_RESTART_SERVICE_PRO".equals(intent.getAction())) {
            context.startService(serviceIntent);
        }
    }
}
