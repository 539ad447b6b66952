/*
 * Settings screen for proximity-sensor behaviour, built on the support preference library. The
 * preference tree is inflated in onCreatePreferences, and onViewCreated looks each preference up
 * by key into fields. onActivityCreated, onStart, onResume and the change listener then use those
 * fields, so they depend on that lifecycle order. Stored changes reach onSharedPreferenceChanged,
 * which starts either the wallpaper service or the accessibility service with an extra, as
 * PrefHelper.isWallpaperServiceMode() selects. Loading of the except list checks permissions first
 * and then posts message 1 to the handler, which loads the app list at most once per fragment.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.solteno.customui.MultiSelectListAppsPreference;
import com.solteno.sensorsforconverpro.R;
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;
import com.solteno.util.PrefHelper;

import java.util.Set;

/**
 * Listens for stored preference changes itself, so a stored write from any code path is handled
 * here, not only a tap in this screen's UI.
 */
public class ProximitySensorSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled only in onViewCreated and null until then, or if the XML lacks the key. Later
     * callbacks dereference most of these directly, so they must be set before those callbacks
     * run.
     */
    private SwitchPreference proximitySensorEnablePreference;
    private SwitchPreference optimizationCoverPreference;
    private SwitchPreference optimizationNoneCoverPreference;
    SwitchPreference exceptListPreference;
    /**
     * Read by the handler, which checks its loadStarted flag before calling loadAppList.
     */
    MultiSelectListAppsPreference multiExceptSelectPreference;
    private SwitchPreference showFloatingButtonPreference;
    private ListPreference chooseModePreference;
    private SwitchPreference disableInLandscapePreference;
    private ListPreference timeOutOnPreference;
    private ListPreference timeOutOffPreference;

    private Context context;
    /**
     * Cached with animationDrawable across toggles of the none-cover switch, so the dialog and its
     * animation are built once and then reused.
     */
    private AlertDialog helpDialog;
    AnimationDrawable animationDrawable = null;

    private Activity activity;
    /**
     * Set after the first successful loadAppList and never cleared here, so later message 1s do
     * nothing for this fragment instance.
     */
    boolean loaded = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Posting
     * message 1 defers the app-list load to a later pass of that looper instead of running it
     * inside the caller.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // Only what == 1 does anything; other codes fall to default.
                switch (msg.what) {
                    case 1:
                        // Load the except list only once
                        try {
                            // All three guards must pass. loadStarted also blocks a second load
                            // that the preference itself may have started.
                            if (!loaded && multiExceptSelectPreference != null
                                    && !multiExceptSelectPreference.loadStarted) {
                                multiExceptSelectPreference.loadAppList();
                                loaded = true;
                            }
                        } catch (Throwable e) {
                            new StringBuilder("launchRingDialogAndLoadExceptList: ").append(e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The keys used by the findPreference lookups in onViewCreated must exist in this XML.
        addPreferencesFromResource(R.xml.proximity_sensor_settings);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Cached for the listeners and dialogs below. activity supplies the inflater for the
        // none-cover popup.
        activity = getActivity();
        context = getContext();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Registered before the sensor check below. Because of that, a setChecked(false) that
        // changes the stored value already reaches onSharedPreferenceChanged and shows its toast.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (getView() != null) {
            new StringBuilder("getView() = ").append(getView());

            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            new StringBuilder("recyclerView = ").append(recyclerView);
            if (recyclerView != null) {
                // Turns off nested scrolling on the preference list, so the list does not take
                // part in nested scrolling with a parent view.
                recyclerView.setNestedScrollingEnabled(false);
            }
        }

        if (!PrefHelper.hasProximitySensor(context)) {
            // Forces the enable switch off on hardware without the sensor. This persists the value
            // whatever was saved.
            proximitySensorEnablePreference.setChecked(false);
        }

        // Runs the same permission-gated loading as the switchEnable case, but only when both the
        // master switch and the except-list switch are on.
        if (PrefHelper.isSwitchEnabled(context)) {
            if (PrefHelper.getBoolean(context, "exceptList")) {
                loadExceptList();
            }
        }

        // Makes the time-out summaries show the stored values as soon as the screen opens.
        updateTimeOutSummaries();
    }

    @Override
    public final void onStart()  {

        super.onStart();
        if (optimizationCoverPreference != null && optimizationNoneCoverPreference != null) {
            // The two optimization switches are paired. Turning one on starts the sensor service
            // and calls setChecked(false) on the other. Turning it off calls setChecked(true) on
            // the other.
            optimizationCoverPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object value) {
                    new StringBuilder("mOptimizationCover enable = ").append(preference.isEnabled());
                    boolean enable = false;
                    // A null or non-Boolean value counts as false and goes to the else branch.
                    if (value != null && value instanceof Boolean) {
                        enable = (Boolean) value;
                    }
                    if (enable) {
                        // EXTRA_ENABLE_SENSOR goes to whichever service the current mode uses.
                        if (PrefHelper.isWallpaperServiceMode()) {
                            Intent intent = new Intent(context,
                                    SmartScreenWallpaperService.class);
                            intent.putExtra("EXTRA_ENABLE_SENSOR", true);
                            context.startService(intent);
                        } else {
                            Intent intent = new Intent(context,
                                    SmartScreenAccessibilityService.class);
                            intent.putExtra("EXTRA_ENABLE_SENSOR", true);
                            context.startService(intent);
                        }
                        // setChecked does not call the other switch's OnPreferenceChangeListener,
                        // so the two listeners do not trigger each other in a loop.
                        optimizationNoneCoverPreference.setChecked(false);
                    } else {
                        optimizationNoneCoverPreference.setChecked(true);
                    }
                    // Returning true lets the new value be stored.
                    return true;
                }
            });
            optimizationNoneCoverPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    new StringBuilder("mOptimizationNoneCover enable = ").append(preference.isEnabled());
                    boolean enable = false;
                    if (newValue != null && newValue instanceof Boolean) {
                        enable = (Boolean) newValue;
                    }
                    if (enable) {
                        try {
                            if (PrefHelper.isWallpaperServiceMode()) {
                                Intent intent = new Intent(context,
                                        SmartScreenWallpaperService.class);
                                intent.putExtra("EXTRA_ENABLE_SENSOR", true);
                                context.startService(intent);
                            } else {
                                Intent intent = new Intent(context,
                                        SmartScreenAccessibilityService.class);
                                intent.putExtra("EXTRA_ENABLE_SENSOR", true);
                                context.startService(intent);
                            }
                            optimizationCoverPreference.setChecked(false);
                            // Build the help dialog only when it or its animation is missing
                            if (helpDialog == null || animationDrawable == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                                builder.setCancelable(false);
                                LayoutInflater inflater = activity.getLayoutInflater();
                                builder.setTitle(R.string.optimization_none_cover_title);
                                View layout = inflater.inflate(R.layout.popup_none_cover, null);
                                builder.setView(layout).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                // The animation is taken from the first inflated layout only. A
                                // rebuilt dialog caused by a missing helpDialog keeps the earlier
                                // drawable.
                                if (layout != null && animationDrawable == null) {
                                    ImageView noneCoverImage = (ImageView) layout.findViewById(R.id.imageView);
                                    if (noneCoverImage != null) {
                                        noneCoverImage.setBackgroundResource(R.drawable.none_cover_anim);
                                        // The background set from none_cover_anim is cast to
                                        // AnimationDrawable and started right away.
                                        animationDrawable = (AnimationDrawable) noneCoverImage.getBackground();
                                        if (animationDrawable != null) {
                                            animationDrawable.start();
                                        }
                                    }
                                }
                                helpDialog = builder.create();
                            }

                            // The dialog is shown only when it is not already visible and an
                            // animation exists. With a null animationDrawable, the switch changes
                            // but no dialog appears.
                            if (!helpDialog.isShowing()) {
                                if (animationDrawable != null) {
                                    animationDrawable.start();
                                    helpDialog.show();
                                }
                            }
                        } catch (Throwable e) {
                            new StringBuilder("mOptimizationNoneCover onPreferenceChange: ").append(e.getMessage());
                        }
                    } else {
                        optimizationCoverPreference.setChecked(true);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // findPreference returns null for a missing key. A preference of a different type in the
        // XML makes the cast throw.
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            proximitySensorEnablePreference =
                    (SwitchPreference) preferenceManager.findPreference("proximitySensorEnable");
            optimizationCoverPreference =
                    (SwitchPreference) preferenceManager.findPreference("optimizationCover");
            optimizationNoneCoverPreference =
                    (SwitchPreference) preferenceManager.findPreference("optimizationNoneCover");
            exceptListPreference =
                    (SwitchPreference) preferenceManager.findPreference("exceptList");
            multiExceptSelectPreference =
                    (MultiSelectListAppsPreference) preferenceManager.findPreference("multiExceptSelectList");
            showFloatingButtonPreference =
                    (SwitchPreference) preferenceManager.findPreference("showFloatingButton");
            chooseModePreference =
                    (ListPreference) preferenceManager.findPreference("listChooseMode");
            disableInLandscapePreference =
                    (SwitchPreference) preferenceManager.findPreference("disableInLandscape");
            timeOutOnPreference =
                    (ListPreference) preferenceManager.findPreference("timeOutOn");
            timeOutOffPreference =
                    (ListPreference) preferenceManager.findPreference("timeOutOff");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A null key or a missing context ends the handling. So does a false result from isAdded().
        if (key != null && context != null && isAdded()) {
            switch (key) {
                // Turning the master switch on triggers except-list loading only if the
                // except-list switch is already on.
                case "switchEnable":
                    if (PrefHelper.getBoolean(context, key)) {
                        if (PrefHelper.getBoolean(context, "exceptList")) {
                            loadExceptList();
                        }
                    }
                    break;
                case "proximitySensorEnable":
                    // Without the hardware, the switch gets setChecked(false) and a toast is shown
                    // whatever value was stored.
                    if (!PrefHelper.hasProximitySensor(context)) {
                        proximitySensorEnablePreference.setChecked(false);
                        Toast.makeText(context, getString(R.string.do_not_support_proximity),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The stored value is sent to the sensor service. When it is off,
                        // unchecking the floating button writes "showFloatingButton", which runs
                        // that case below and tells the service too.
                        boolean proximity = PrefHelper.getBoolean(context, key);
                        startSensorService(proximity);

                        // if proximity enable is off then disable show floating button mode also
                        if (!proximity) {
                            showFloatingButtonPreference.setChecked(false);
                        }
                    }
                    break;
                case "optimizationPocket":
                    // The pocket hint dialog appears only when the option is turned on. Turning it
                    // off does nothing here.
                    if (PrefHelper.getBoolean(context, "optimizationPocket")) {
                        try {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    context, R.style.MyAlertDialogStyle);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.optimization_pocket_title);
                            builder.setMessage(R.string.place_phone_to_pocket);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } catch (Throwable e) {
                            new StringBuilder("showDialogGetPermissionUsageHistory: ").append(e.getMessage());
                        }
                    }
                    break;
                case "listChooseMode":
                    // Mode "1" selects entry 6 of the time-out-off list and checks
                    // disable-in-landscape. Mode "2" selects entry 2. Any other value changes
                    // nothing. setValueIndex stores the value, which fires the "timeOutOff" case
                    // and refreshes the summaries.
                    if (chooseModePreference.getValue().equals("1")) {
                        Toast.makeText(context, getString(R.string.toast_choose_mode_optimize_game),
                                Toast.LENGTH_LONG).show();
                        timeOutOffPreference.setValueIndex(6);
                        disableInLandscapePreference.setChecked(true);
                    } else if (chooseModePreference.getValue().equals("2")) {
                        Toast.makeText(context, getString(R.string.toast_choose_mode_optimize_notification),
                                Toast.LENGTH_LONG).show();
                        timeOutOffPreference.setValueIndex(2);
                    }
                    break;
                case "exceptList":
                    // Turning the except list on starts the permission check and load. Turning it
                    // off does nothing here.
                    if (PrefHelper.getBoolean(context, key)) {
                        loadExceptList();
                    }
                    break;
                case "multiExceptSelectList":
                    if (sharedPreferences != null) {
                        Set<String> selectSet;
                        selectSet = sharedPreferences.getStringSet("multiExceptSelectList", null);
                        // A missing or empty set skips writeExceptList, so earlier stored entries
                        // and the stored count stay as they were.
                        if (selectSet != null && !selectSet.isEmpty()) {
                            String[] selections = new String[selectSet.size()];
                            selections = selectSet.toArray(selections);
                            new StringBuilder("selections: ").append(selectSet.toString());
                            writeExceptList(selections);
                        }
                    }
                    break;
                case "turnOn":
                    // The sensor stays on while either turnOn or turnOff is set. For example,
                    // turnOn false with turnOff true still sends true, and only both false sends
                    // false.
                    if (PrefHelper.getBoolean(context, key) || PrefHelper.getBoolean(context, "turnOff")) {
                        startSensorService(true);
                    } else {
                        startSensorService(false);
                    }
                    break;
                case "turnOff":
                    if (PrefHelper.getBoolean(context, key) || PrefHelper.getBoolean(context, "turnOn")) {
                        startSensorService(true);
                    } else {
                        startSensorService(false);
                    }
                    break;
                case "timeOutOff":
                    updateTimeOutSummaries();
                    break;
                case "timeOutOn":
                    updateTimeOutSummaries();
                    break;
                case "showFloatingButton":
                    // Re-applies the stored value to the switch, so the UI matches when the key
                    // was written by code such as the proximity case above.
                    showFloatingButtonPreference.setChecked(PrefHelper.getBoolean(context, key));
                    boolean showFloatingButton = PrefHelper.getBoolean(context, key);
                    if (context != null) {
                        if (PrefHelper.isWallpaperServiceMode()) {
                            Intent intent1 = new Intent(context,
                                    SmartScreenWallpaperService.class);
                            intent1.putExtra("EXTRA_SHOW_FLOATING", showFloatingButton);
                            context.startService(intent1);
                        } else {
                            Intent intent = new Intent(context,
                                    SmartScreenAccessibilityService.class);
                            intent.putExtra("EXTRA_SHOW_FLOATING", showFloatingButton);
                            context.startService(intent);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Summaries are "<summary> <seconds>s", with milliseconds divided by 1000f. For example,
     * "1500" shows 1.5s. An unparseable value falls back to 500 and shows 0.5s, and a missing key
     * gives "0", which shows 0.0s. A stored 8668 shows the time_out_on_off string instead.
     */
    private void updateTimeOutSummaries() {
        if (timeOutOnPreference != null && timeOutOffPreference != null) {
            int timeOutOn = getIntPreference("timeOutOn");
            int timeOutOff = getIntPreference("timeOutOff");
            if (timeOutOn == 8668) {
                timeOutOnPreference
                        .setSummary(getResources().getString(R.string.time_out_on_summary)
                                + " " + getString(R.string.time_out_on_off));
            } else {
                timeOutOnPreference
                        .setSummary(getResources().getString(R.string.time_out_on_summary)
                                + " " + getIntPreference("timeOutOn") / 1000f + "s");
            }

            if (timeOutOff == 8668) {
                timeOutOffPreference
                        .setSummary(getResources().getString(R.string.time_out_off_summary)
                                + " " + getString(R.string.time_out_on_off));
            } else {
                timeOutOffPreference
                        .setSummary(getResources().getString(R.string.time_out_off_summary)
                                + " " + getIntPreference("timeOutOff") / 1000f + "s");
            }
        }
    }


    /**
     * Starts as true, so it returns true below Lollipop or when any step throws. It returns false
     * only when the usage-stats app-op mode is something other than MODE_ALLOWED, such as
     * MODE_DEFAULT.
     */
    private boolean hasUsageStatsPermission() {

        boolean result = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager)
                        context.getSystemService("appops");
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                result = mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Either kind of access lets the except list load. Having neither makes
        // exceptListPreference get setChecked(false) each time onResume runs.
        if (hasUsageStatsPermission() || SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)) {
            if (PrefHelper.isSwitchEnabled(context)) {
                if (PrefHelper.getBoolean(context, "exceptList")) {
                    // Posting message 1 on every resume is harmless after the first load, because
                    // of the loaded flag.
                    handler.sendEmptyMessage(1);
                }
            }
        } else {
            exceptListPreference.setChecked(false);
        }
    }

    private void loadExceptList() {
        // Order of checks: an enabled accessibility service loads right away. Above KITKAT_WATCH,
        // usage-stats access is required. Older versions load without any check.
        if (SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)) {
            handler.sendEmptyMessage(1);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (hasUsageStatsPermission()) {
                handler.sendEmptyMessage(1);
            } else {
                try {
                    // The dialog asks the user to grant access. The positive button opens system
                    // settings and leaves the switch on, so the next onResume rechecks access.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.conditions_required_title);
                    builder.setMessage(R.string.conditions_required_content);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            // Cancelling the request calls setChecked(false) on the except-list switch.
                            exceptListPreference.setChecked(false);
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            if (context != null) {
                                Intent intent;
                                String action;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                                    intent = new Intent(action,
                                            Uri.parse("package:" +
                                                    context.getPackageName()));
                                } else {
                                    action = Settings.ACTION_SETTINGS;
                                    intent = new Intent(action);
                                }
                                // The flag lets startActivity work even when context is not an
                                // Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    });
                    builder.create().show();
                } catch (Throwable e) {
                    new StringBuilder("showDialogGetPermissionUsageHistory: ").append(e.getMessage());
                }
            }
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * List preferences store their values as strings and are parsed here. A missing key reads "0"
     * and gives 0. A value that does not parse, or any other throw, returns the starting 500.
     */
    private int getIntPreference(String key) {

        int value = 500;
        try {
            String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0");
            new StringBuilder("Value getIntStringPreferences ").append(key).append(" = ").append(pref);
            value = Integer.parseInt(pref);
        } catch (Throwable e) {
            new StringBuilder("getIntStringPreferences: ").append(e.getMessage());
        }
        return value;
    }

    /**
     * Stores the count and then one key per item, named exceptListSelected0 to
     * exceptListSelected(n-1). Three selections, for example, write count 3 and keys 0, 1 and 2,
     * in the set's iteration order. Nothing is written for null or empty input.
     */
    private void writeExceptList(String[] selections) {

        if (selections != null && selections.length != 0) {
            try {
                PrefHelper.putInt(context, "exceptListCount", selections.length);
                new StringBuilder("Size except list = ").append(selections.length);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                int i = 0;
                for (String item : selections) {
                    String itemKey = "exceptListSelected" + i;
                    new StringBuilder().append(itemKey).append(" = ").append(item);
                    editor.putString(itemKey, item);
                    // apply is called after each put, so each pass saves the entries so far
                    // asynchronously.
                    editor.apply();
                    i++;
                }
            } catch (Throwable e) {
                new StringBuilder("writeToPreference: ").append(e.getMessage());
            }
        }
    }

    /**
     * Sends the on/off state as extraProximitySensor to the service that matches the current mode.
     * It does nothing when context is null.
     */
    private void startSensorService(boolean state) {

        if (context != null) {
            if (PrefHelper.isWallpaperServiceMode()) {
                Intent intent = new Intent(context,
                        SmartScreenWallpaperService.class);
                intent.putExtra("extraProximitySensor", state);
                context.startService(intent);
            } else {
                Intent intent = new Intent(context,
                        SmartScreenAccessibilityService.class);
                intent.putExtra("extraProximitySensor", state);
                context.startService(intent);
            }
        }
    }
}
