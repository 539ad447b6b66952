/*
 * Shows a fully dimmed, full-screen clock that can appear over the lock screen, and finishes when
 * a touch is released far enough from where it went down or when the screen is found to be off.
 * The screen check runs on checkHandler as message 2: first after activeScreenTimeout, then every
 * 500 ms while the screen stays on. Touch-down pauses the check and touch-up restarts it. onResume
 * saves the system brightness and screen-off timeout and lowers them; onPause and onLowMemory
 * write the saved values back. Once polling is stopped for good, checkHandler is set to null, and
 * every use checks for null first.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solteno.sensorsforconverpro.R;

/**
 * Dimmed full-screen clock view that closes on a long swipe or when the screen turns off.
 */

public class ClearViewActivity extends Activity {
    private static String TAG = "ClearViewActivity";
    
    // clock view that reacts to touches
    RelativeLayout clockView;
    
    // screen width in pixels
    private int screenWidth;

    // will be exit ClearViewActivity when distance from current touch to touchDown > unlockDistance
    int unlockDistance = 0;
    // distance between current touch position to current touch down position
    int moveDistance = 0;

    /**
     * Delay in ms before the first screen check and after each touch release. onResume also writes
     * it as the system screen-off timeout, so the screen turns off after this much idle time and
     * the next check then finishes the activity.
     */
    int activeScreenTimeout = 3000;
    
    /**
     * Where the last ACTION_DOWN landed, in clockView coordinates; ACTION_UP measures the gesture
     * from this point.
     */
    float touchDownX;
    float touchDownY;

    /**
     * Values restoreScreenSettings writes back if onResume could not read the system settings;
     * otherwise they hold what onResume read.
     */
    private int originalScreenOffTimeout = 30000;
    private int originalBrightnessMode = 0;
    private int originalBrightness = 68;

    /**
     * Assigned in onCreate before the first message is posted, so handleMessage always finds it
     * set.
     */
    private PowerManager powerManager;

    /**
     * Screen-state poll on the main thread. While the screen is interactive it reposts message 2
     * every 500 ms. Once the screen is off it drops pending messages, nulls the field so nothing
     * can re-arm it, and finishes the activity.
     */
    Handler checkHandler = new Handler (new Handler.Callback(){

        @Override
        public boolean handleMessage(Message m) {
            if (m != null) {
                switch (m.what) {
                case 2:
                    boolean isScreenOn = false;
                    // isInteractive exists from API 20; KitKat and older use isScreenOn instead.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        isScreenOn = powerManager.isScreenOn();
                    } else {
                        isScreenOn = powerManager.isInteractive();
                    }
                    if (isScreenOn) {
                        if (checkHandler != null) {
                            checkHandler.sendEmptyMessageDelayed(2, 500);
                        }
                    } else {
                        if (checkHandler != null) {                            
                            checkHandler.removeMessages(2);
                            checkHandler = null;                            
                        }
                        finish();
                    }                    
                    break;
                }
            }
            // Returning false lets Handler run its own handleMessage, which does nothing for a
            // plain Handler.
            return false;
        }
    });
    
    /**
     * Writes the values saved by onResume back to system settings. Brightness and timeout each
     * have their own try, so a failed brightness write does not skip the timeout write. Failures
     * are swallowed.
     */
    private void restoreScreenSettings() {
        // restore original screen brightness
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
        } catch (Throwable e) {
            new StringBuilder("restoreScreenBrightness: ").append(e.getMessage());
        }

        // restore original screen off timeout
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalScreenOffTimeout);
        } catch (Throwable e) {
            new StringBuilder("restoreScreenOffTimeOut: ").append(e.getMessage());
        }  
    }

    @Override    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the system UI visibility flags: full layout and hidden bars from Jelly Bean, and
        // only a hidden navigation bar before that.
        int flagsVisibilityFull = 0;
        // hide status bar and navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flagsVisibilityFull = 
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            flagsVisibilityFull = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode (KitKat and later) hides bars again on their own after the
            // user swipes them into view.
            flagsVisibilityFull |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flagsVisibilityFull);

        // dimAmount 1 with FLAG_DIM_BEHIND fully darkens whatever lies behind the window.
        // screenBrightness 0.1 lowers the backlight for this window only. FLAG_SHOW_WHEN_LOCKED
        // lets the window appear above the keyguard. Assigning flags replaces any flags the window
        // already had.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // dim for entire screen and set brightness to lowest
        params.dimAmount = 1f;
        params.screenBrightness = 0.1f;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);
        
        // Chooses the layout by API level: clear_view from API 17, clear_view_v14 below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setContentView(R.layout.clear_view);           
        } else {
            setContentView(R.layout.clear_view_v14);
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Display display = getWindowManager().getDefaultDisplay();
        // find the dimensions of the screen, width and height
        Point size = new Point();
        // Width is read once here in pixels for the orientation at creation. For example, a 1080
        // px wide screen gives unlockDistance 540.
        display.getSize(size);
        screenWidth = size.x;

        clockView = (RelativeLayout) findViewById(R.id.clockView);

        // unlockDistance equal half screenWidth
        unlockDistance = screenWidth / 2;
        clockView.setOnTouchListener(new View.OnTouchListener() {            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {                    
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pausing the poll while a finger is down keeps a screen-off check from
                        // finishing the activity mid-gesture. The clock grows to 2x and fades out
                        // as feedback.
                        if (checkHandler != null) {
                            checkHandler.removeMessages(2);
                        }
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        clockView.animate().scaleX(2f).setDuration(500).start();
                        clockView.animate().scaleY(2f).setDuration(500).start();
                        clockView.animate().alpha(0f).setDuration(300).start();
                        break;

                    case MotionEvent.ACTION_UP:
                        // resume checking the screen state
                        if (checkHandler != null) {
                            // Touch-up restarts polling after the full activeScreenTimeout, not
                            // after 500 ms.
                            checkHandler.sendEmptyMessageDelayed(2, activeScreenTimeout);
                        }

                        float moveToX = event.getX();
                        float moveToY = event.getY();
                        
                        // Undoes the touch-down animation: back to normal size and fully opaque.
                        clockView.animate().scaleX(1f).setDuration(500).start();
                        clockView.animate().scaleY(1f).setDuration(500).start();
                        clockView.animate().alpha(1f).setDuration(250).start();

                        // Straight-line distance in any direction, truncated to int. Example: down
                        // at (100,200) and up at (700,1000) gives sqrt(600²+800²) = 1000, which
                        // exceeds 540 on a 1080 px screen. Only the down and up points count;
                        // moves in between are ignored.
                        moveDistance = (int) Math.sqrt((touchDownX - moveToX) * (touchDownX - moveToX)
                                + (touchDownY - moveToY) * (touchDownY - moveToY));
                        new StringBuilder("moveDistance = ").append(moveDistance).append(", unlockDistance = ")
                                .append(unlockDistance);

                        // Strictly greater, so releasing exactly unlockDistance away keeps the
                        // view open.
                        if (moveDistance > unlockDistance) {
                            if (checkHandler != null) {                                
                                checkHandler.removeMessages(2);
                                checkHandler = null;
                            }                                                      
                            finish();
                        }
                        break;
                    }
                }
                // touch event is not propagated to the components below
                return true;
            }
        });
        
        // start checking whether the screen is still on after activeScreenTimeout milliseconds
        if (checkHandler != null) {                    
            // First screen check, activeScreenTimeout ms after creation.
            checkHandler.sendEmptyMessageDelayed(2, activeScreenTimeout);
        }
    }    

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any queued message 2 so no check runs against a destroyed activity.
        if (checkHandler != null) {
            checkHandler.removeMessages(2);
            checkHandler = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Puts the system brightness and timeout back under memory pressure as well.
        restoreScreenSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: leaving the activity restores the system values, and each resume
        // reads them again before lowering them.
        restoreScreenSettings();
    }  

    @Override
    protected void onResume() {
        super.onResume();
        // Each setting is read before it is overwritten. If a read fails, the write after it in
        // the same try is skipped, and the field keeps its earlier value. The brightness mode is
        // saved but never changed here.
        try {
            try {
                // store original brightness mode
                originalBrightnessMode = 
                        Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

                // store original brightness
                originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // lower the screen brightness
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
            } catch (Throwable e) {
                new StringBuilder("changeScreenBrightness: ").append(e.getMessage());
            }

            // Saves the system screen-off timeout, then replaces it with activeScreenTimeout so
            // the device sleeps soon after the last touch.
            try {
                // store original screen timeout
                originalScreenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                new StringBuilder("get screenOffTimeOut  = ").append(originalScreenOffTimeout);
                // set the screen timeout to 3 seconds
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, activeScreenTimeout);
            } catch (Throwable e) {
                new StringBuilder("changeScreenOffTimeOut: ").append(e.getMessage());
            }
        } catch (Throwable e) {
            new StringBuilder("onResume: ").append(e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
