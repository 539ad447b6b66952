/*
 * Robolectric tests of the clear-view screen and of the shortcut activity that leads to it. They
 * check that opening the screen dims it and lowers brightness and timeout, and that pausing
 * restores both. They check that only a long enough horizontal swipe closes the screen. They also
 * check which screen or action TurnOffScreenActivity takes for each preference and device-admin
 * state, with the system settings and preferences written here read by the activities under test.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.activity.ClearViewActivity;
import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.customui.TextClockCustom;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClearViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clearViewDimsWithTheClockAndRestoresOnPause() {
        // Manual brightness mode, brightness 200 and a one-minute timeout are the values that
        // pausing must bring back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // setup() runs create, start and resume, so the dimmed state is already applied before the
        // checks.
        ActivityController<ClearViewActivity> controller = Robolectric.buildActivity(ClearViewActivity.class).setup();
        ClearViewActivity activity = controller.get();
        assertTrue(((ViewGroup) activity.findViewById(R.id.clockView)).getChildAt(0) instanceof TextClockCustom);
        // While the screen is shown, the window dims fully, brightness drops to 10 and the timeout
        // drops to three seconds.
        assertEquals(1f, activity.getWindow().getAttributes().dimAmount, 0);
        assertEquals(10, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(3000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        // Pausing puts back the brightness and timeout that were in place before the screen
        // opened.
        controller.pause();
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Only a down and an up event are sent, at the same y and 100 ms apart, so the close
        // decision rests on the x distance between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void onlyASwipeLongerThanHalfTheWidthCloses() {
        ClearViewActivity activity = Robolectric.buildActivity(ClearViewActivity.class).setup().get();
        View clock = activity.findViewById(R.id.clockView);
        int half = activity.getResources().getDisplayMetrics().widthPixels / 2;
        // A swipe of exactly half the screen width keeps the screen open and one pixel more
        // finishes it, so the threshold is strictly greater than half.
        swipe(clock, 0, half);
        assertFalse(activity.isFinishing());
        swipe(clock, 0, half + 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutTargetTakesEachOfItsRoutes() {
        // commit() writes synchronously, so the preference is visible when the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showClearView", true).commit();
        Robolectric.buildActivity(TurnOffScreenActivity.class).create();
        // getNextStartedActivity removes the intent it returns, so each route is checked only
        // against the start it caused.
        assertEquals(ClearViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showClearView", false).commit();
        Robolectric.buildActivity(TurnOffScreenActivity.class).create();
        // With the preference off and no device admin, the main screen opens with its intro
        // hidden.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("hideLayoutIntro", false));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the admin receiver is active, the third run locks the device.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
        Robolectric.buildActivity(TurnOffScreenActivity.class).create();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
