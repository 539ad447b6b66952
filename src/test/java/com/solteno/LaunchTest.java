/*
 * Checks the launch path: the splash screen starts MainActivity, and that activity, built from the
 * same intent, shows the app title in its collapsing toolbar, a three-page intro pager and the
 * enable switch.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v4.view.ViewPager;

import com.solteno.intro.SplashActivity;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMainActivityWithToolbarIntroAndSwitch() {
        // create() alone is enough for the splash to start the next activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Passing the captured intent runs MainActivity with whatever extras the splash set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Smart Screen", ((CollapsingToolbarLayout) main.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager_introduction)).getAdapter().getCount());
        assertNotNull((SwitchCompat) main.findViewById(R.id.switchEnable));
    }
}
