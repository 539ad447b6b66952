/*
 * Robolectric tests of MainActivity and ImageBlur. The activity tests cover the intro pager and
 * its dots, the skip extra, the enable switch and the accessibility service it starts or stops,
 * the accessibility and device-admin requests, and the menu and uninstall actions. System state
 * such as preferences, device admin and dialogs is set before the activity starts through start
 * and read back afterwards. The last test checks the blur's scaling and edge smoothing.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solteno.receiver.TurnOffReceiver;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.R;
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.utils.ImageBlur;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and resumes the activity, then drains the main looper so work posted during start-up
     * has run before the test checks anything.
     */
    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void introNextMovesTheDotAndFinishShowsTheGuideOnce() {
        MainActivity main = start(null);
        ViewPager pager = main.findViewById(R.id.pager_introduction);
        LinearLayout dots = main.findViewById(R.id.viewPagerCountDots);
        // The first dot starts with the selected drawable; its resource id is kept to find where
        // the selection moves.
        Object selected = shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId();
        main.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // After one Next, the second dot carries the selected drawable.
        assertEquals(selected, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.btn_next).performClick();
        // The second Next reaches the last of the three pages, where Finish appears.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_finish).getVisibility());
        main.findViewById(R.id.btn_finish).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layoutIntro).getVisibility());
        // Finishing hides the intro, shows the uninstall guide dialog and records
        // showedUninstallGuide.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showedUninstallGuide", false));
        // Clearing the latest dialog lets the next assertion prove that a second Finish shows
        // none.
        ShadowDialog.reset();
        main.findViewById(R.id.btn_finish).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void hideLayoutIntroSkipsTheIntro() {
        MainActivity main = start(new Intent(app, MainActivity.class).putExtra("hideLayoutIntro", true));
        assertEquals(View.GONE, main.findViewById(R.id.layoutIntro).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
    }

    @Test
    public void switchPersistsAndStartsOrStopsTheService() {
        MainActivity main = start(null);
        SwitchCompat enable = main.findViewById(R.id.switchEnable);
        // With empty preferences the switch starts checked, and start-up sends the service a start
        // intent carrying extraStopEverything.
        assertTrue(enable.isChecked());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmartScreenAccessibilityService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extraStopEverything", false));
        // Turning the switch off stores false, hides the double-tap card and stops the service;
        // turning it back on shows the card again.
        enable.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switchEnable", true));
        assertEquals(View.GONE, main.findViewById(R.id.cardDoubleTapSettings).getVisibility());
        assertEquals(SmartScreenAccessibilityService.class.getName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());
        enable.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardDoubleTapSettings).getVisibility());
    }

    @Test
    public void doubleTapWithoutAccessibilityAsksForIt() {
        // With double-tap optimization on and an active admin, start-up shows a dialog whose
        // positive button opens the accessibility settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("optimizationDoubleTap", true).commit();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
        start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the looper runs anything the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutDeviceAdminTheRequestIsSentWithCode1() {
        MainActivity main = start(null);
        // With no admin active, start-up asks for device admin with request code 1.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(1, request.requestCode);
    }

    @Test
    public void menuRatesAndMails() {
        MainActivity main = start(null);
        // Rate opens the store page of this package; mail goes through a chooser whose wrapped
        // intent carries the mailto address.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_vote));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_email));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:contact@mail.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void uninstallDropsTheAdminAndOpensTheUninstallScreen() {
        ComponentName admin = new ComponentName(app, TurnOffReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity main = start(null);
        // Confirming the uninstall dialog both removes the active admin and starts ACTION_DELETE
        // for this package.
        main.findViewById(R.id.floatingUninstallAction).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void blurScalesDownAndSmoothsEdges() {
        // The left 20 columns are black and the right 20 white, so after scaling by 0.5 to 20x20
        // the edge falls near column 10.
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                image.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        // If scaling keeps the edge sharp at column 10, radius 2 makes column 10 average columns
        // 8..12, two black and three white, giving red 153. Column 0 averages only columns 0..2,
        // all black, giving 0. Columns 9 and 11 see two and four white pixels, giving 102 and 204.
        Bitmap blurred = ImageBlur.blur(image, 0.5f, 2);
        assertEquals(20, blurred.getWidth());
        int edge = Color.red(blurred.getPixel(10, 10));
        assertTrue(edge > 0 && edge < 255);
        assertEquals(0, Color.red(blurred.getPixel(0, 10)));
        assertNotEquals(blurred.getPixel(9, 10), blurred.getPixel(11, 10));
    }
}
