/*
 * Runs a one-activity settings screen for a screen-control feature that starts with an intro pager
 * and then shows the main layout with an enable switch, feature cards and an uninstall button. The
 * switch state lives in the default shared preferences under "switchEnable", defaulting to true on
 * first read. onCreate requests device-admin rights with request code 1. onCreate, onStart,
 * onResume, onDestroy and a granted admin result each call ensureAccessibilityService, which
 * either asks the user to turn on the accessibility service or sends that service an intent. The
 * header shows the wallpaper, then a blurred copy made on a background task.
 */
package com.solteno.sensorsforconverpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solteno.utils.ImageBlur;
import com.solteno.util.PrefHelper;
import com.solteno.intro.IntroPagerAdapter;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.SmartScreenAccessibilityService;

/**
 * Acts as its own preference listener (registered in onPostCreate, unregistered in onDestroy), as
 * the intro pager's page listener, and as the click handler for the intro's next and finish
 * buttons.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Static, so it is shared by every instance of the activity; it is assigned in onCreate, and
     * methods that read it before then throw, which their catch blocks swallow.
     */
    private static SharedPreferences preferences;
    /**
     * Holds the application context rather than the activity; it is used for preferences,
     * resources and services, while dialogs are built with the activity itself.
     */
    private Context context;

    private ViewPager introPager;
    private IntroPagerAdapter introAdapter;
    /**
     * Equals the length of the adapter's pages array and sizes dotImages, so both arrays stay the
     * same length.
     */
    private int pageCount;
    private ImageView[] dotImages;
    private LinearLayout dotsLayout;
    private ImageButton nextButton, finishButton;
    private RelativeLayout introLayout;
    private CoordinatorLayout mainLayout;

    private ImageView headerImage;
    SwitchCompat enableSwitch;
    private CardView doubleTapCard;
    private CardView proximityCard;

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    /**
     * Built once and then kept: later calls to ensureAccessibilityService reuse this dialog, so
     * its buttons keep the listeners from the first builder.
     */
    AlertDialog alertDialog;
    /**
     * Set in onPostCreate and cancelled in onDestroy so a finished blur is not applied to a
     * destroyed activity.
     */
    private BlurWallpaperTask blurTask;

    private FloatingActionButton uninstallButton;

    // save enable switch state to Shared Preference
    final void saveSwitchState(boolean isCheck){
        // setChecked with an unchanged value does not fire the switch's change listener, so when
        // the listener calls back in here the loop ends after one pass. If preferences is still
        // null, the throw is caught and nothing is saved.
        try {
            enableSwitch.setChecked(isCheck);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("switchEnable", isCheck);
            editor.apply();
        } catch (Throwable e){
            new StringBuilder().append(e.getMessage());
        }
    }

    /**
     * Depends on devicePolicyManager and adminComponent, which are both set in onCreate.
     */
    final boolean isDeviceAdminActive(){
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Since API 17, getRealSize counts the system bars; older devices use getSize, which leaves
     * window decorations out. Any failure returns 0. For example, a 1920-pixel-high real display
     * gives 1920, and onPostCreate then makes the header 640 pixels high.
     */
    private int getScreenHeight(){
        int screenHeight = 0;
        Point size = new Point();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                getWindowManager().getDefaultDisplay().getSize(size);
            }
            screenHeight = size.y;
        } catch (Throwable e){
            new StringBuilder("getScreenHeight: ").append(e.getMessage());
        }
        return screenHeight;
    }

    /**
     * Chooses between two paths. If the double-tap or hide-notification preference is on and the
     * accessibility service is not enabled, the user is asked to enable it. In every other case
     * the service is started with extraStopEverything set to true.
     */
    private void ensureAccessibilityService(){
        boolean isServiceNeeded = (PrefHelper.getBoolean(context, "optimizationDoubleTap") || PrefHelper.getBoolean(context, "hideNotification"));
        if (isServiceNeeded && !SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)){
            try {
                LayoutInflater layoutInflater = getLayoutInflater();
                View alertDialogView = layoutInflater.inflate(R.layout.accessibility_dialog_view, null);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                // The dialog is not cancelable, so the user has to choose OK or Cancel. The switch
                // is turned off only through Cancel.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.conditions_required_title);
                alertDialogBuilder.setMessage(R.string.acc_dialog_summary);
                alertDialogBuilder.setView(alertDialogView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override // opening accessibility settings if OK is clicked
                    public final void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // Uses request code 0, which onActivityResult ignores; the return is
                        // instead picked up by the onResume check.
                        startActivityForResult(intent, 0);
                    }
                });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override // closing window and turning the switch off
                    public final void onClick(DialogInterface dialog, int id) {
                        // Normally alertDialog was already created at the show step below, so this
                        // branch only guards the case where it was not.
                        if (alertDialog == null) {
                            alertDialog = alertDialogBuilder.create();
                        }
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        if (enableSwitch != null){
                            // Unchecking fires the switch listener, which hides the cards, saves
                            // false and sends the stop or start intent; saveSwitchState then finds
                            // the value unchanged.
                            enableSwitch.setChecked(false);
                            saveSwitchState(false);
                        }
                    }
                });

                if (alertDialog == null) {
                    alertDialog = alertDialogBuilder.create();
                }
                if (alertDialog != null) {
                    alertDialog.show();
                }
            } catch (Throwable e) {
                new StringBuilder("showAlertUseAccessibilityService: ").append(e.getMessage());
                Toast.makeText(this, R.string.acc_dialog_summary, Toast.LENGTH_LONG).show();
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivityForResult(intent, 0);
                } catch (Throwable ex){
                    new StringBuilder("catch showAlertUseAccessibilityService: ").append(ex.getMessage());
                }
            }
        } else {
            // Reached when neither feature preference is on, or when the accessibility service is
            // already enabled.
            Intent serviceIntent = new Intent(context, SmartScreenAccessibilityService.class);
            serviceIntent.putExtra("extraStopEverything", true);
            startService(serviceIntent);
        }
    }

    /**
     * Returns false when context or the ActivityManager is missing. Otherwise it scans at most 100
     * running services and stops at the first whose class name ends with either of the two service
     * names.
     */
    private boolean isServiceRunning(){
        boolean isWorking = false;
        ActivityManager manager = null;
        if (context != null){
            manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (manager == null){
            return false;
        }
        // getClassName() returns the fully qualified name, so match on the simple name suffix
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
            if (service != null &&
                    (service.service.getClassName().endsWith(".SmartScreenAccessibilityService") ||
                     service.service.getClassName().endsWith(".SmartScreenWallpaperService"))) {
                isWorking = true;
                break;
            }
        }
        return isWorking;
    }

    /**
     * Any exception from the feature query counts as having no proximity sensor, and onCreate then
     * hides the proximity card.
     */
    private boolean hasProximitySensor(){
        boolean isHaves = false;
        try {
            isHaves = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        } catch (Throwable e){
            new StringBuilder("isHaveProximitySensor: ").append(e.getMessage());
            isHaves = false;
        }
        return isHaves;
    }

    /**
     * On first run the key is absent, so true is written through saveSwitchState, which also
     * checks the switch. If preferences is null, the throw is swallowed and false is returned.
     */
    private boolean isSwitchEnabled(){
        boolean isEnable = false;
        try {
            if (!preferences.contains("switchEnable")){
                saveSwitchState(true);
            }
            isEnable = preferences.getBoolean("switchEnable", true);
        } catch (Throwable ignore){}
        return isEnable;
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets every dot before marking the selected one, so exactly one dot shows as selected.
        for (int i = 0; i < pageCount; i++) {
            dotImages[i].setImageDrawable(context.getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }
        dotImages[position].setImageDrawable(context.getResources().getDrawable(R.drawable.selecteditem_dot));
        // With three pages, position 2 is the last one: the next button is hidden and finish is
        // shown. Positions 0 and 1 do the reverse.
        if (position + 1 == pageCount) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the device-admin request sent from onCreate.
        // The accessibility-settings requests use 0 and are ignored here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            // Once admin rights are granted, the accessibility check runs only when the switch is
            // on and no matching service is running.
            if (isSwitchEnabled() && !isServiceRunning()){
                ensureAccessibilityService();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                // The current item is at most pageCount - 1, so the condition holds and the pager
                // moves forward one page. On the last page the next button is hidden anyway.
                introPager.setCurrentItem((introPager.getCurrentItem() < pageCount) ? introPager.getCurrentItem() + 1 : 0);
                break;

            case R.id.btn_finish:
                Animation outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                Animation inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

                // Each fade animation is started on its layout just before that layout's
                // visibility changes.
                introLayout.startAnimation(outAnimation);
                introLayout.setVisibility(View.GONE);

                mainLayout.startAnimation(inAnimation);
                mainLayout.setVisibility(View.VISIBLE);

                // The uninstall guide is shown once per install; the flag written below stops it
                // from appearing on later finishes.
                if (!PrefHelper.getBoolean(context, "showedUninstallGuide")) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.uninstall_guide_title);
                        View helpView = getLayoutInflater().inflate(R.layout.popup_layout_help, null);
                        builder.setView(helpView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    } catch (Throwable e) {
                        new StringBuilder("showPopupUninstallGuide: ").append(e.getMessage());
                    }
                    // Written outside the try, so a dialog that failed to show is not retried.
                    PrefHelper.putBoolean(context, "showedUninstallGuide", true);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole setup runs in one try, so a failure at any step leaves the later fields unset
        // and is swallowed silently.
        try {
            context = getApplicationContext();
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setTitle(getString(R.string.app_name));

            if (context != null) {
                introLayout = (RelativeLayout) findViewById(R.id.layoutIntro);
                introPager = (ViewPager) findViewById(R.id.pager_introduction);
                nextButton = (ImageButton) findViewById(R.id.btn_next);
                finishButton = (ImageButton) findViewById(R.id.btn_finish);
                dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);

                nextButton.setOnClickListener(this);
                finishButton.setOnClickListener(this);

                introAdapter = new IntroPagerAdapter(context);
                introPager.setAdapter(introAdapter);
                introPager.setCurrentItem(0);
                introPager.addOnPageChangeListener(this);

                // Needs at least one page, because dot 0 is marked as selected after the loop.
                pageCount = introAdapter.pages.length;
                dotImages = new ImageView[pageCount];
                for (int i = 0; i < pageCount; i++) {
                    dotImages[i] = new ImageView(context);
                    dotImages[i].setImageDrawable(context.getResources().getDrawable(R.drawable.nonselecteditem_dot));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The margins are raw pixel values, not density-independent units.
                    params.setMargins(4, 0, 4, 0);
                    dotsLayout.addView(dotImages[i], params);
                }
                dotImages[0].setImageDrawable(context.getResources().getDrawable(R.drawable.selecteditem_dot));

                mainLayout = (CoordinatorLayout) findViewById(R.id.layoutMain);
                doubleTapCard = (CardView) findViewById(R.id.cardDoubleTapSettings);
                proximityCard = (CardView) findViewById(R.id.cardProximitySensorSettings);
                enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
                uninstallButton = (FloatingActionButton) findViewById(R.id.floatingUninstallAction);

                // Has to be assigned before hasProximitySensor, isSwitchEnabled and
                // saveSwitchState run below.
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                adminComponent = new ComponentName(this, TurnOffReceiver.class);
                devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                if (!hasProximitySensor()) {
                    proximityCard.setVisibility(View.GONE);
                }
                // Without admin rights, the system's add-admin screen is opened for
                // TurnOffReceiver with request code 1, which onActivityResult answers.
                if (!isDeviceAdminActive()){
                    try {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.device_management_explanation));
                        startActivityForResult(intent, 1);
                    } catch (Throwable e){
                        new StringBuilder("sendDeviceAdminIntent: ").append(e.getMessage());
                    }
                }
                try {
                    Intent intent = getIntent();
                    // Callers can pass hideLayoutIntro as true to skip the intro and open directly
                    // on the main layout.
                    if (intent != null && intent.hasExtra("hideLayoutIntro") && intent.getBooleanExtra("hideLayoutIntro", false)) {
                        introLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                    new StringBuilder("Hide intro layout: ").append(e.getMessage());
                }
                // Clears the shutdownBySleep flag each time the activity is created.
                PrefHelper.putBoolean(context, "shutdownBySleep", false);
                // The switch listener is attached only in onPostCreate, so setting the switch here
                // triggers no service intents, and the cards are updated directly instead.
                boolean isEnabled = isSwitchEnabled();
                enableSwitch.setChecked(isEnabled);
                updateCardsVisibility(isEnabled);
                // onStart and onResume run right after this and repeat the check, and the dialog
                // they may show is the same stored instance.
                if (isEnabled && !isServiceRunning()) {
                    ensureAccessibilityService();
                }
            }
        } catch (Throwable e){
            new StringBuilder("onCreate: ").append(e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item gets a ShareActionProvider whose text is the app name followed by a store
        // link built from the package name.
        getMenuInflater().inflate(R.menu.menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.action_share);
            ShareActionProvider sp = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            String linkDownload = "https://play.google.com/store/apps/details?id=" + getPackageName();
            String shareBody = getString(R.string.app_name) + ": " + linkDownload;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sp.setShareIntent(intent);
        } catch (Throwable e){
            new StringBuilder("onCreateOptionsMenu: ").append(e.getMessage());
            // If the share provider cannot be set up, the share item starts the chooser when it is
            // picked instead.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String linkDownload = "https://play.google.com/store/apps/details?id=" + getPackageName();
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.download_app, getString(R.string.app_name)));
            sendIntent.putExtra(Intent.EXTRA_TEXT, linkDownload);
            menu.findItem(R.id.action_share).setIntent(Intent.createChooser(sendIntent, getString(R.string.share_via)));
        }
        // Returns true in both cases so the menu is shown.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from running, so the header of a destroyed activity is
        // never touched.
        if (blurTask != null) {
            blurTask.cancel(true);
        }
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        // Reads the switch state through PrefHelper rather than the local preferences field, and
        // restarts the accessibility flow if no matching service is running.
        if (PrefHelper.isSwitchEnabled(context)){
            if (!isServiceRunning()) {
                ensureAccessibilityService();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean rValue = true;
        // Only the vote and email items are handled here; any other id returns false so the
        // default handling runs.
        switch (id){
            case R.id.action_vote:
                try {
                    // Tries the store app's market scheme first; if starting it throws, the same
                    // listing is opened as a web URL.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Throwable e) {
                    new StringBuilder("onOptionsItemSelected: ").append(e.getMessage());
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.action_email:
                // Uses ACTION_SENDTO with a mailto URI so that only mail apps respond; if none is
                // installed, the user gets a toast.
                Intent in = new Intent(Intent.ACTION_SENDTO);
                in.setType("text/plain");
                in.setData(Uri.parse("mailto:contact@mail.example"));
                in.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                try {
                    startActivity(Intent.createChooser(in, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                rValue = false;
                break;
        }
        return rValue;
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        headerImage = (ImageView) findViewById(R.id.profile_id);
        if (headerImage != null) {
            // Sizes the header to a third of the screen height, which is 0 if getScreenHeight
            // failed.
            headerImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    getScreenHeight() / 3
            ));
            try {
                WallpaperManager wm = WallpaperManager.getInstance(context);
                // The current wallpaper goes to Glide as the placeholder right away, and the blur
                // task later swaps in a blurred copy.
                Drawable drawable = wm.getDrawable();
                Glide.with(this).load("").placeholder(drawable).diskCacheStrategy(DiskCacheStrategy.RESULT).centerCrop().into(headerImage);
                blurTask = new BlurWallpaperTask();
                blurTask.execute(new Drawable[]{drawable});
            } catch (Throwable e){
                new StringBuilder("onPostCreate set background: ").append(e.getMessage());
                // If reading the wallpaper fails, the bundled header image is shown instead.
                headerImage.setImageResource(R.drawable.background_header);
            }
        }
        if (preferences != null) {
            // Registered here rather than in onCreate, and removed in onDestroy.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
        if (enableSwitch != null) {
            // Turning the switch on updates the cards, saves the state and runs the accessibility
            // flow. Turning it off either sends the service extraStopEverything set to false, when
            // accessibility is enabled, or stops the service.
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateCardsVisibility(isChecked);
                    saveSwitchState(isChecked);
                    if (isChecked) {
                        ensureAccessibilityService();
                    } else {
                        if (SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)) {
                            Intent serviceIntent = new Intent(context, SmartScreenAccessibilityService.class);
                            serviceIntent.putExtra("extraStopEverything", false);
                            startService(serviceIntent);
                        } else {
                            stopService(new Intent(context, SmartScreenAccessibilityService.class));
                        }
                    }
                }
            });
        }
        if (uninstallButton != null){
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.action_uninstall))
                            .setMessage(getString(R.string.dialog_uninstall_message))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    // An active device admin app cannot be uninstalled, so admin
                                    // rights are removed before the system's uninstall screen is
                                    // opened.
                                    if (isDeviceAdminActive()){
                                        devicePolicyManager.removeActiveAdmin(adminComponent);
                                    }
                                    Uri packageUri = Uri.parse("package:" + getPackageName());
                                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                    startActivity(uninstallIntent);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs again after the user returns from the settings screens opened with request code 0.
        if (isSwitchEnabled() && !isServiceRunning()) {
            ensureAccessibilityService();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only "switchEnable" is handled. If a new value was stored outside this activity,
        // setChecked fires the switch listener, which then applies that state.
        if (key != null) {
            switch (key) {
                case "switchEnable":
                    enableSwitch.setChecked(isSwitchEnabled());
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unlike onResume, this skips the running-service check and calls
        // ensureAccessibilityService whenever the switch is on.
        if (isSwitchEnabled()) {
            ensureAccessibilityService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * isEnabled is unboxed, so null would throw. When enabling, the proximity card is shown only if
     * its preference is on; when disabling, both cards are hidden.
     */
    private void updateCardsVisibility(Boolean isEnabled){
        if (isEnabled){
            doubleTapCard.setVisibility(View.VISIBLE);
            if (PrefHelper.isProximityEnabled(context)){
                proximityCard.setVisibility(View.VISIBLE);
            }
        } else {
            doubleTapCard.setVisibility(View.GONE);
            proximityCard.setVisibility(View.GONE);
        }
    }

    /**
     * Blurs the wallpaper off the main thread with a scale of 0.1 and a radius of 10, both passed
     * to ImageBlur.blur; resources are read when the task is constructed.
     */
    private final class BlurWallpaperTask extends AsyncTask {
        private int blurRadius = 10;
        private float blurScale = 0.1f;
        private Resources resources = getResources();

        BlurWallpaperTask() {
        }

        /**
         * Only the first drawable is used. A null input returns null, and a drawable that is not a
         * BitmapDrawable throws on the cast, which is caught so the unblurred drawable is
         * returned.
         */
        private Drawable blurDrawable(Drawable... drawables) {
            Drawable drawable = drawables[0];
            if (drawable != null) {
                try {
                    Bitmap newBitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (newBitmap != null) {
                        newBitmap = ImageBlur.blur(newBitmap, this.blurScale, this.blurRadius);
                        if (newBitmap != null) {
                            drawable = new BitmapDrawable(this.resources, newBitmap);
                        }
                    }
                } catch (Throwable e) {
                    new StringBuilder("doInBackground: ").append(e.getMessage());
                }
            }
            return drawable;
        }

        protected final Object doInBackground(Object[] params) {
            return blurDrawable((Drawable[]) params);
        }

        /**
         * Runs on the main thread and replaces the header placeholder with the blurred drawable; a
         * null result leaves the wallpaper in place.
         */
        protected final void onPostExecute(Object object) {
            Drawable blurredBitmap = (Drawable) object;
            if (blurredBitmap != null) {
                Glide.with(MainActivity.this).load("").placeholder(blurredBitmap).diskCacheStrategy(DiskCacheStrategy.RESULT).centerCrop().into(MainActivity.this.headerImage);
            }
            super.onPostExecute(blurredBitmap);
        }
    }

}
