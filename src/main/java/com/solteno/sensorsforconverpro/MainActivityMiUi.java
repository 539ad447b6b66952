/*
 * Hosts the main screen: an intro pager that leads into a settings view, a switch that turns the
 * SmartScreenWallpaperService behaviour on or off, and a header made from the blurred current
 * wallpaper. The switch state is kept in the default shared preferences under "switchEnable", and
 * the switch listener, isSwitchEnabled and onSharedPreferenceChanged keep the widget and that
 * value in step. While the switch is on, onCreate, onStart, onResume, onActivityResult and
 * onDestroy call ensureServiceRunning. That call either starts the service or, when this package's
 * live wallpaper is not set, shows a dialog that leads to the wallpaper picker. onCreate also asks
 * for device admin rights for TurnOffReceiver, and onPostCreate depends on the views and
 * preferences that onCreate looks up first.
 */
package com.solteno.sensorsforconverpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solteno.utils.ImageBlur;
import com.solteno.util.PrefHelper;
import com.solteno.intro.IntroPagerAdapter;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.SmartScreenWallpaperService;

import java.util.List;

/**
 * Acts as its own listener for preference changes, intro page changes and the intro's next and
 * finish button clicks.
 */
public class MainActivityMiUi extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener
{
    /**
     * Application context, set in onCreate; most helpers below use it, so they only work after
     * onCreate has set it.
     */
    private Context context;

    private CoordinatorLayout mainLayout;
    private CardView doubleTapCard, proximityCard;
    private ImageView headerImage;
    private SwitchCompat enableSwitch;
    private FloatingActionButton uninstallButton;
    private AlertDialog alertDialog;
    /**
     * Kept so onDestroy can cancel a blur that is still running.
     */
    private BlurTask blurTask;

    /**
     * Static, so it is shared by every instance of this screen; it is assigned in onCreate and is
     * used before that only inside try blocks or null checks.
     */
    private static SharedPreferences preferences;

    /**
     * Both are set in onCreate; isAdminActive and the uninstall button depend on them.
     */
    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;

    private RelativeLayout introLayout;
    private ImageButton nextButton, finishButton;
    private ViewPager introPager;
    private IntroPagerAdapter introAdapter;
    private LinearLayout dotsLayout;
    /**
     * One dot per intro page; index i matches pager position i.
     */
    private ImageView[] dotViews;
    /**
     * Taken from the adapter's pages array in onCreate and used as the bound for dotViews and for
     * the last-page test.
     */
    private int pageCount;

    /**
     * Takes a boxed Boolean, so a null argument would fail on unboxing; every caller here passes a
     * primitive.
     */
    private void setCardsVisible(Boolean state)
    {
        if(state)
        {
            doubleTapCard.setVisibility(View.VISIBLE);
            proximityCard.setVisibility(View.VISIBLE);
        }
        else
        {
            doubleTapCard.setVisibility(View.GONE);
            proximityCard.setVisibility(View.GONE);
        }
    }

    /**
     * Updates both the widget and the stored "switchEnable" value; any failure, such as
     * preferences still being null, is swallowed and nothing is stored.
     */
    private void setSwitchState(boolean state)
    {
        try
        {
            // A CompoundButton only calls its change listener when the state actually changes, so
            // calling this from inside that listener does not loop.
            enableSwitch.setChecked(state);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("switchEnable", state);
            editor.apply();
        }
        catch (Throwable e)
        {
            new StringBuilder().append(e.getMessage());
        }
    }

    /**
     * Requires onCreate to have set devicePolicyManager and adminComponent.
     */
    final boolean isAdminActive()
    {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Returns 0 when the size cannot be read, which makes the header in onPostCreate zero pixels
     * tall.
     */
    private int getScreenHeight()
    {
        int height = 0;
        // Before API 11 the display metrics are used; from API 17 getRealSize includes the system
        // bars, and between those levels getSize leaves them out.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
        }
        else
        {
            Point point = new Point();
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    getWindowManager().getDefaultDisplay().getRealSize(point);
                } else
                {
                    getWindowManager().getDefaultDisplay().getSize(point);
                }
                height = point.y;
            }
            catch (Throwable e)
            {
                new StringBuilder("getScreenHeight: ").append(e.getMessage());
            }
        }

        return height;
    }

    /**
     * When the live wallpaper is not set this shows the dialog instead of starting anything, so a
     * call here never starts the service without the wallpaper.
     */
    private void ensureServiceRunning()
    {
        if(!isLiveWallpaperActive())
        {
            showWallpaperDialog();
        }
        else
        {
            // The switch-on path sends "extraStopEverything" as true; the switch-off path in
            // onPostCreate sends false.
            Intent intentService = new Intent(context, SmartScreenWallpaperService.class);
            intentService.putExtra("extraStopEverything", true);
            startService(intentService);
        }
    }

    /**
     * Looks at no more than 100 running services. It returns true only on an exact match with
     * the service's fully qualified class name. It returns false when context or the
     * ActivityManager is null.
     */
    private boolean isServiceRunning()
    {
        if(context != null)
        {
            ActivityManager activityManager = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            if(activityManager != null)
            {
                List<ActivityManager.RunningServiceInfo> listServices = activityManager.getRunningServices(
                        100);

                for (ActivityManager.RunningServiceInfo runningServiceInfo : listServices)
                {
                    if (runningServiceInfo != null)
                    {
                        if (runningServiceInfo.service.getClassName()
                                .equals(SmartScreenWallpaperService.class.getName()))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * getWallpaperInfo is null for a static wallpaper, so any live wallpaper from this package
     * counts as active.
     */
    private boolean isLiveWallpaperActive()
    {
        WallpaperInfo info = WallpaperManager.getInstance(this).getWallpaperInfo();
        return info != null && info.getPackageName().equals(getPackageName());
    }

    /**
     * Returns false if the package manager throws, and onCreate then hides the proximity card.
     */
    private boolean hasProximitySensor()
    {
        boolean result = false;
        try
        {
            result = getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_SENSOR_PROXIMITY);
        }
        catch (Throwable e)
        {
            new StringBuilder("isHaveProximitySensor: ").append(e.getMessage());
        }

        return result;
    }

    /**
     * The dialog cannot be cancelled, so the user must pick OK or Cancel.
     */
    private void showWallpaperDialog()
    {
        try
        {
            final Builder builder = new Builder(this, R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle(R.string.miui_dialog_title);
            builder.setMessage(R.string.miui_dialog_content);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        Intent intent = new Intent();
                        // CLEAR_TOP and CLEAR_TASK are added so the picker does not sit on an old
                        // back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // From API 16 the change screen opens with this package's wallpaper
                        // service already chosen; older devices get the general live wallpaper
                        // chooser.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            intent.setAction(
                                    "android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                            intent.putExtra(
                                    "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                                    new ComponentName(context,
                                            SmartScreenWallpaperService.class));
                        } else
                        {
                            intent.setAction(
                                    "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                        }

                        startActivity(intent);
                    }
                    catch (Throwable e)
                    {
                        new StringBuilder("start intent set wallpaper: ").append(e.getMessage());
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    // Cancel turns the switch off and stores false, so the lifecycle checks stop
                    // asking for the wallpaper until the user turns it back on.
                    if (enableSwitch != null)
                    {
                        enableSwitch.setChecked(false);
                        setSwitchState(false);
                    }
                }
            });

            // The dialog is built once and reused; later calls keep the first builder's buttons,
            // and the isShowing test prevents a second dialog from being stacked on top.
            if (alertDialog == null)
            {
                alertDialog = builder.create();
            }
            if (alertDialog != null && !alertDialog.isShowing())
            {
                alertDialog.show();
            }
        }
        catch (Throwable e)
        {
            new StringBuilder("showAlertUseWallpaperService: ").append(e.getMessage());
        }
    }

    /**
     * Returns false only when reading fails, for example when preferences is still null.
     */
    private boolean isSwitchEnabled()
    {
        boolean result = false;
        try {
            // On first use the missing key is written as true, which also checks the switch, so
            // the feature starts out enabled.
            if(!preferences.contains("switchEnable"))
            {
                setSwitchState(true);
            }
            result = preferences.getBoolean("switchEnable", true);
        }
        catch (Throwable ignored) {}

        return result;
    }

    @Override
    protected final void onResumeFragments()
    {
        super.onResumeFragments();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * All dots are reset before the chosen one is marked, so exactly one dot is selected; position
     * must be below pageCount.
     */
    @Override
    public final void onPageSelected(int position)
    {
        for(int i = 0; i < pageCount; i++)
        {
            dotViews[i].setImageDrawable(context.getResources().getDrawable(
                    R.drawable.nonselecteditem_dot));
        }

        dotViews[position].setImageDrawable(context.getResources().getDrawable(
                R.drawable.selecteditem_dot));

        // With four pages, position 3 is the last: Next is hidden and Finish is shown, and any
        // earlier page shows the reverse.
        if(position + 1 == pageCount)
        {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        }
        else
        {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 comes from the device admin request in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case 1:
                // Only a granted admin request goes on to start the service, and only when the
                // switch is on and the service is not listed as running.
                if ((Activity.RESULT_OK == resultCode))
                {
                    if(isSwitchEnabled() && !isServiceRunning())
                    {
                        ensureServiceRunning();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_next:
                // With four pages and the pager on page 1, this moves to page 2; the current item
                // is always below pageCount, so the 0 fallback is never used.
                int i  = 0;
                if (introPager.getCurrentItem() < pageCount)
                    i = introPager.getCurrentItem() + 1;

                introPager.setCurrentItem(i);

                break;
            // Fades the intro out and the settings layout in, and sets the visibility right away
            // so the views do not depend on the animations ending.
            case R.id.btn_finish:
                // hide intro layout
                Animation anim = AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_out);
                Animation anim2 = AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_in);

                introLayout.startAnimation(anim);
                introLayout.setVisibility(View.GONE);

                mainLayout.startAnimation(anim2);
                mainLayout.setVisibility(View.VISIBLE);

                // popup show uninstall guide
                if(!PrefHelper.getBoolean(context, "showedUninstallGuide"))
                {
                    try
                    {

                        Builder builder = new Builder(this);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.uninstall_guide_title);
                        builder.setView(getLayoutInflater().inflate(
                                R.layout.popup_layout_help, null))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                    catch (Throwable e)
                    {
                        new StringBuilder("showPopupUninstallGuide: ").append(e.getMessage());
                    }

                    // The flag is written even if building the dialog failed, so the guide is
                    // never tried again.
                    PrefHelper.putBoolean(context, "showedUninstallGuide", true);
                }

                break;
        }
    }

    /**
     * The whole setup sits in one try block, so an exception part way through leaves later views
     * unset and later steps skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // The application context is used for views and resources, and the dialogs use the
            // activity itself.
            context = getApplicationContext();
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(
                    R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(getString(R.string.app_name));

            if(context != null)
            {
                // init intro layout
                introLayout = (RelativeLayout) findViewById(R.id.layoutIntro);
                introPager = (ViewPager) findViewById(R.id.pager_introduction);
                nextButton = (ImageButton) findViewById(R.id.btn_next);
                finishButton = (ImageButton) findViewById(R.id.btn_finish);

                dotsLayout = (LinearLayout)findViewById(R.id.viewPagerCountDots);

                nextButton.setOnClickListener(this);
                finishButton.setOnClickListener(this);

                introAdapter = new IntroPagerAdapter(context);
                introPager.setAdapter(introAdapter);
                introPager.setCurrentItem(0);
                introPager.addOnPageChangeListener(this);

                // The dots and the last-page test both follow the adapter's page count.
                pageCount = introAdapter.pages.length;
                dotViews = new ImageView[pageCount];

                for(int i = 0; i < pageCount; i++)
                {
                    dotViews[i] = new ImageView(context);
                    dotViews[i].setImageDrawable(context.getResources().getDrawable(
                            R.drawable.nonselecteditem_dot));

                    LayoutParams params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);

                    params.setMargins(4, 0, 4, 0);

                    dotsLayout.addView(dotViews[i], params);
                }

                // Marks the first dot to match setCurrentItem(0); this needs at least one intro
                // page.
                dotViews[0].setImageDrawable(context.getResources().getDrawable(
                        R.drawable.selecteditem_dot));

                mainLayout = (CoordinatorLayout) findViewById(R.id.layoutMain);
                doubleTapCard = (CardView) findViewById(R.id.cardDoubleTapSettings);
                proximityCard = (CardView) findViewById(R.id.cardProximitySensorSettings);
                enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
                uninstallButton = (FloatingActionButton) findViewById(
                        R.id.floatingUninstallAction);

                // Must be assigned before isSwitchEnabled, setSwitchState or the admin checks run
                // further down.
                preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // device Admin
                adminComponent = new ComponentName(this, TurnOffReceiver.class);
                devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                        Context.DEVICE_POLICY_SERVICE);

                if (!hasProximitySensor())
                {
                    proximityCard.setVisibility(View.GONE);
                }

                // Asks for device admin rights whenever they are missing, on every creation of
                // this screen.
                if (!isAdminActive())
                {
                    try {
                        Intent intent = new Intent(
                                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(
                                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                adminComponent);
                        intent.putExtra(
                                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                getResources().getString(
                                        R.string.device_management_explanation));
                        // The request code 1 must match the case in onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                    catch (Throwable e)
                    {
                        new StringBuilder("sendDeviceAdminIntent: ").append(e.getMessage());
                    }
                }

                // hide intro layout if the intent asks for it
                try
                {
                    Intent intent = getIntent();
                    // Other screens can open this one with "hideLayoutIntro" set to true to go
                    // straight to the settings.
                    if(intent != null && intent.hasExtra("hideLayoutIntro")
                            && intent.getBooleanExtra("hideLayoutIntro", false))
                    {
                        introLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (Throwable e)
                {
                    new StringBuilder("Hide intro layout: ").append(e.getMessage());
                }

                // reset
                PrefHelper.putBoolean(context, "shutdownBySleep", false);

                // When PrefHelper.isMiUi() holds and the live wallpaper is not set, the stored
                // switch state is forced off.
                if (PrefHelper.isMiUi() && !isLiveWallpaperActive())
                {
                    setSwitchState(false);
                }

                // The switch listener is only attached in onPostCreate, so setting the switch here
                // does not fire it.
                final boolean isSwitchEnable = isSwitchEnabled();
                enableSwitch.setChecked(isSwitchEnable);

                setCardsVisible(isSwitchEnable);
                // isServiceRunning looks at at most 100 running services and matches the class
                // name exactly.
                if (isSwitchEnable && !isServiceRunning())
                {
                    ensureServiceRunning();
                }
            }
        }
        catch (Throwable e)
        {
            new StringBuilder("onCreate: ").append(e.getMessage());
        }
    }

    /**
     * If attaching the share intent to the provider fails, the share item opens a share chooser
     * when it is picked instead. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);

        try
        {
            MenuItem menuShare = menu.findItem(R.id.action_share);
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(
                    menuShare);
            // The shared text is the app name, a colon and the store link for this package.
            String url = "https://play.google.com/store/apps/details?id="
                    + getPackageName();
            String message = getString(R.string.app_name) + ": " + url;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareActionProvider.setShareIntent(sendIntent);
        }
        catch (Throwable e)
        {
            new StringBuilder("onCreateOptionsMenu: ").append(e.getMessage());

            // The fallback sends only the link as text, with a download subject, and wraps it in a
            // chooser set directly on the menu item.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String url = "https://play.google.com/store/apps/details?id="
                    + getPackageName();
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.download_app, getString(R.string.app_name)));
            intent.putExtra(Intent.EXTRA_TEXT, url);
            menu.findItem(R.id.action_share).setIntent(Intent.createChooser(intent,
                    getString(R.string.share_via)));
        }

        return true;
    }

    /**
     * Tries to start the service while the screen goes away, when it is enabled, not listed as
     * running and the live wallpaper is set. The blur, the preference listener and the dialog
     * end with the screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (blurTask != null)
        {
            blurTask.cancel(true);
        }
        if (preferences != null)
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (alertDialog != null)
        {
            alertDialog.dismiss();
        }
        if(PrefHelper.isSwitchEnabled(context) && !isServiceRunning() && isLiveWallpaperActive())
        {
            ensureServiceRunning();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false for other items leaves them to the default handling.
        switch (item.getItemId())
        {
            case R.id.action_vote:
                try
                {
                    // The market scheme is tried first; if no app handles it, startActivity throws
                    // and the web link for the same package opens instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Throwable e)
                {
                    new StringBuilder("onOptionsItemSelected: ").append(e.getMessage());

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                return true;

            case R.id.action_email:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto URI only matches email apps, and a toast is shown
                // when none is installed.
                intent.setData(Uri.parse("mailto:feedback@mail.example"));
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }

                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // background header
        headerImage = (ImageView) findViewById(R.id.profile_id);
        if(headerImage != null)
        {
            // The header gets a third of the screen height, so a 1920-pixel screen gives a
            // 640-pixel header.
            headerImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (getScreenHeight() / 3)));

            try
            {
                // The current wallpaper drawable is handed to Glide as the header placeholder;
                // BlurTask blurs it off the main thread and then sets its result the same way.
                Drawable drawable = WallpaperManager.getInstance(context).getDrawable();

                Glide.with(this).load("")
                        .placeholder(drawable).diskCacheStrategy(DiskCacheStrategy.RESULT).centerCrop()
                        .into(headerImage);

                blurTask = new BlurTask();
                blurTask.execute(new Drawable[]{drawable});
            }
            catch (Throwable e)
            {
                new StringBuilder("onPostCreate set background: ").append(e.getMessage());
                // If reading the wallpaper or starting the blur fails, the bundled header image is
                // shown instead.
                headerImage.setImageResource(R.drawable.background_header);
            }
        }

        // preference
        if(preferences != null)
        {
            // Registered here and unregistered in onDestroy, so external changes to "switchEnable"
            // reach the switch while this screen exists.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        if (enableSwitch != null)
        {
            // Attached only after onCreate has set the switch, so only user changes and later
            // setChecked calls reach it.
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    setCardsVisible(isChecked);
                    setSwitchState(isChecked);
                    // Turning the switch on sends the start request or the wallpaper dialog;
                    // turning it off only tells the service when the live wallpaper is active.
                    if(isChecked)
                    {
                        ensureServiceRunning();
                    }
                    else
                    {
                        if(isLiveWallpaperActive())
                        {
                            // stop everything service running
                            Intent intentService = new Intent(context,
                                    SmartScreenWallpaperService.class);
                            intentService.putExtra("extraStopEverything", false);
                            startService(intentService);
                        }
                    }
                }
            });
        }

        // floating uninstall action
        if(uninstallButton != null)
        {
            // The uninstall flow asks for confirmation first.
            uninstallButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    Builder builder = new Builder(MainActivityMiUi.this);
                    builder.setTitle(getString(R.string.action_uninstall))
                            .setMessage(getString(R.string.dialog_uninstall_message)).setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog,
                                                          int which)
                                {
                                    // unregister admin before uninstall
                                    if (isAdminActive())
                                    {
                                        // Android does not let a package be uninstalled while its
                                        // device admin is active, so the admin is removed before
                                        // the delete screen opens.
                                        devicePolicyManager.removeActiveAdmin(
                                                adminComponent);
                                    }

                                    Uri packageUri = Uri.parse("package:" + getPackageName());
                                    Intent intent = new Intent(
                                            Intent.ACTION_DELETE, packageUri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Unlike onStart, this never opens the wallpaper dialog; it only acts while the live
        // wallpaper is set.
        if(isSwitchEnabled() && !isServiceRunning() && isLiveWallpaperActive())
        {
            ensureServiceRunning();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if (key != null)
        {
            // Re-reads "switchEnable" so changes made elsewhere show on the switch; a value that
            // matches the switch's current state causes no listener call.
            switch (key)
            {
                case "switchEnable":
                    enableSwitch.setChecked(isSwitchEnabled());
                    break;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // When the switch is on, a missing wallpaper brings up the dialog and a set wallpaper
        // sends the start request, without checking whether the service already runs.
        if (isSwitchEnabled() && !isLiveWallpaperActive())
        {
            showWallpaperDialog();
        }
        else if(isSwitchEnabled())
        {
            ensureServiceRunning();
        }
    }

    @Override
    protected void onStop(){ super.onStop(); }

    /**
     * Uses a raw AsyncTask, so the parameters and the result are Object and are cast back to
     * Drawable.
     */
    private final class BlurTask extends AsyncTask
    {
        /**
         * Both values are passed unchanged to ImageBlur.blur.
         */
        private float blurScale = 0.1F;
        private int blurRadius = 20;

        /**
         * Resources are taken when the task is created on the main thread and used later to wrap
         * the blurred bitmap.
         */
        private Resources resources = getResources();

        /**
         * Returns the input drawable unchanged when it is null, when the blur fails or when the
         * blur returns null.
         */
        private Drawable blurDrawable(Drawable... drawables)
        {
            Drawable drawable = drawables[0];
            if (drawable != null)
            {
                try
                {
                    // Only a BitmapDrawable can be blurred; any other type throws a
                    // ClassCastException, which is caught, and the original is kept.
                    Bitmap image = ((BitmapDrawable) drawable).getBitmap();
                    if (image != null)
                    {
                        image = ImageBlur.blur(image, blurScale, blurRadius);
                        if (image != null)
                        {
                            drawable = new BitmapDrawable(resources, image);
                        }
                    }
                }
                catch (Throwable e)
                {
                    new StringBuilder("doInBackground: ").append(e.getMessage());
                }
            }
            return drawable;
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // onPostCreate passes a Drawable array, so the varargs array is a Drawable[] and the
            // cast holds.
            return blurDrawable((Drawable[])params);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Drawable drawable = (Drawable) result;
            // A null wallpaper drawable gives a null result, which leaves the header as it is.
            if (drawable != null)
            {
                Glide.with(MainActivityMiUi.this).load("").placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).centerCrop().into(headerImage);
            }
            super.onPostExecute(drawable);
        }
    }
}
