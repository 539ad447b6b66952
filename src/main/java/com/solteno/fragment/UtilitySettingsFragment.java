/*
 * Runs a preference screen of utility options loaded from XML. onCreate keeps the Context,
 * onViewCreated resolves the individual preferences and drops MiUi-only exclusions, and
 * onActivityCreated registers the change listener and wires the click handlers. onStart then
 * re-syncs the switches with the real permission and accessibility state. Each preference change
 * is handled in onSharedPreferenceChanged: it sends launcher shortcut broadcasts, forwards flags
 * to the wallpaper service (MiUi) or the accessibility service (elsewhere), opens permission
 * dialogs, or restarts the main activity. TimePickerFragment stores the chosen hour and minute
 * under the start or stop keys, and changes to those keys refresh the summaries.
 */
package com.solteno.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.sensorsforconverpro.MainActivity;
import com.solteno.sensorsforconverpro.MainActivityMiUi;
import com.solteno.sensorsforconverpro.R;
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;
import com.solteno.util.PrefHelper;

import java.util.Calendar;

public class UtilitySettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  /**
   * Assigned in onCreate and used by every PrefHelper call, dialog and service start. It is null
   * before onCreate, which is why the change handler checks it.
   */
  Context context;
  /**
   * Built lazily on the first write-settings prompt and kept, so later prompts reuse the same
   * title, message and button handlers.
   */
  AlertDialog.Builder alertDialog;
  
  private EditTextPreference shortcutPreference;
  /**
   * Holds the shortcut title read when the preference is clicked, before the edit dialog saves a
   * new one. The change handler uses it to remove the shortcut under its old name. It stays empty
   * until the first click.
   */
  private String shortcutName = "";
  
  /**
   * Click-only preferences whose summaries show the times stored under the
   * hourStartTime/minuteStartTime and hourStopTime/minuteStopTime keys.
   */
  private Preference startTimePreference;
  private Preference stopTimePreference;
  
  SwitchPreference showClearViewPreference;
  private SwitchPreference doubleTapPreference;
  private SwitchPreference hideNotificationPreference;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }
  
  @Override
  public void onAttach(Context context) {
		super.onAttach(context);
	}
  
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Only inflates the hierarchy; the individual preferences are looked up later in
    // onViewCreated.
    addPreferencesFromResource(R.xml.utility_settings);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // The write-settings permission query exists only from API 23, so below that the switch keeps
    // its stored state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The switch shows on only if both the stored flag and the permission hold, so a permission
      // revoked in system settings shows as off on return. This also covers the result of the
      // settings screen opened by requestWriteSettingsPermission.
      showClearViewPreference.setChecked(PrefHelper.getBoolean(context, "showClearView") &&
          Settings.System.canWrite(context));
    }
    // MiUi is skipped because there the double-tap option is removed and flags go to the wallpaper
    // service instead of the accessibility service.
    if (PrefHelper.isAccessibilitySupported(context) && !PrefHelper.isMiUi()) {
      doubleTapPreference.setChecked(PrefHelper.getBoolean(context, "optimizationDoubleTap")
          && SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context));
    }
    if (PrefHelper.isAccessibilitySupported(context) && !PrefHelper.isMiUi()) {
      hideNotificationPreference.setChecked(PrefHelper.getBoolean(context, "hideNotification") &&
          SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context));
    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // From here on, every write to these shared preferences reaches onSharedPreferenceChanged,
    // including the writes made by setChecked in the dialogs.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    if (getView() != null) {
      new StringBuilder("getView() = ").append(getView());
      RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
      new StringBuilder("recyclerView = ").append(recyclerView);
      if (recyclerView != null) {
        // Stops the preference list from taking part in nested scrolling with an enclosing
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
      }
    }
    if (shortcutPreference != null) {
      shortcutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              
              // Runs on click, before the edit dialog persists the new value, so this reads the
              // title that is about to be replaced.
              shortcutName = PrefHelper.getString(context, "createShortcut");
              return false;
            }
          });
    }
    // Fills both summaries once at startup; after that they are refreshed only when one of the
    // four hour/minute keys changes.
    updateTimeSummaries();
    if (startTimePreference != null && stopTimePreference != null) {
      startTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              // The tag tells TimePickerFragment which key pair to write: "timeOutOn" writes the
              // start time and "timeOutOff" writes the stop time.
              new TimePickerFragment().show(getFragmentManager(), "timeOutOn");
              return false;
            }
          });
      stopTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              new TimePickerFragment().show(getFragmentManager(), "timeOutOff");
              return false;
            }
          });
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Set here so the Context is available before onViewCreated and before the listener is
    // registered in onActivityCreated.
    context = getContext();
  }
		
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    PreferenceManager preferenceManager = getPreferenceManager();
    if (preferenceManager != null) {
      // These keys and casts must match utility_settings; a mismatched type would throw
      // ClassCastException here.
      shortcutPreference = (EditTextPreference) preferenceManager.findPreference("createShortcut");
      showClearViewPreference = (SwitchPreference) preferenceManager.findPreference("showClearView");
      doubleTapPreference = (SwitchPreference) preferenceManager.findPreference("optimizationDoubleTap");
      hideNotificationPreference = (SwitchPreference) preferenceManager.findPreference("hideNotification");
      startTimePreference = preferenceManager.findPreference("chooseStartTime");
      stopTimePreference = preferenceManager.findPreference("chooseStopTime");
      // On MiUi the double-tap option is taken out of its category. If that throws, setVisible(false) is called
      // on the preference as a fallback.
      if (PrefHelper.isMiUi()) {
        try {
          PreferenceCategory category = (PreferenceCategory) preferenceManager.findPreference("utility");
          if (category != null) {
            category.removePreference(doubleTapPreference);
          }
        } catch (Throwable e) {
            new StringBuilder("remove optimization preference: ").append(e.getMessage());
            doubleTapPreference.setVisible(false);
          }
      }
      // On MiUi the whole "sleep" category is removed from the screen. If that throws, the enable
      // switch and both time pickers are hidden one by one instead.
      if (PrefHelper.isMiUi()) {
        try {
          PreferenceCategory category = (PreferenceCategory) preferenceManager.findPreference("sleep");
          preferenceManager.getPreferenceScreen().removePreference(category);
        } catch (Throwable e) {
            preferenceManager.findPreference("sleepTimeEnable").setVisible(false);
            startTimePreference.setVisible(false);
            stopTimePreference.setVisible(false);
          }
      }
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Changes are ignored until context has been set in the creation callback, and also when isAdded()
    // is false.
    if (key != null && context != null && isAdded()) {
      switch (key) {
        case "createShortcut":
          // This is the new title just saved by the edit dialog, while shortcutName still holds
          // the previous one.
          String shortcutTitle = PrefHelper.getString(context, key);
          try {
            // The old shortcut is uninstalled first under the old title, so a rename does not
            // leave a copy behind. The inner catch keeps a failed removal from blocking the
            // install below.
            String title = shortcutName;
            try {
              Intent intent = new Intent(context, TurnOffScreenActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              Intent shortCutIntent = new Intent("android.intent.action.MAIN");
              shortCutIntent.putExtra("android.intent.extra.shortcut.INTENT", intent);
              shortCutIntent.putExtra("android.intent.extra.shortcut.NAME", title);
              shortCutIntent.putExtra("duplicate", false);
              // The action set here replaces the MAIN action given in the constructor; only the
              // launcher action is broadcast.
              shortCutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
              context.sendBroadcast(shortCutIntent);
            } catch (Throwable t) {
                new StringBuilder("removeShortCut: ").append(t.getMessage());
              }
            Intent turnOffIntent = new Intent(context, TurnOffScreenActivity.class);
            turnOffIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            turnOffIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent installIntent = new Intent("android.intent.action.MAIN");
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                .fromContext(context, R.mipmap.ic_launcher);
            installIntent.putExtra("android.intent.extra.shortcut.INTENT", turnOffIntent);
            installIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource);
            installIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutTitle);
            // With "duplicate" false, the launcher is asked not to add a second shortcut with the
            // same name.
            installIntent.putExtra("duplicate", false);
            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(installIntent);
          } catch (Throwable e) {
              new StringBuilder("createShortcut: ").append(e.getMessage());
            }
          break;
        case "optimizationDoubleTap":
          // On MiUi the flag goes to the wallpaper service under the same extra the
          // hideNotification case uses. Elsewhere, only enabling it while the accessibility
          // service is off does anything: it prompts. Disabling it, or enabling it with the
          // service already on, sends nothing.
          boolean optimizationChecked = PrefHelper.getBoolean(context, key);
          if (PrefHelper.isMiUi()) {
            Intent wallpaperIntent = new Intent(context, SmartScreenWallpaperService.class);
            wallpaperIntent.putExtra("extraHideNotification", optimizationChecked);
            context.startService(wallpaperIntent);
          } else if (optimizationChecked && !SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)) {
            showAccessibilityDialog();
          }
          break;
        case "showClearView":
          // Acts only when the switch is turned on, on API 23 or later, and the permission is
          // missing. Turning it off needs no prompt.
          if (PrefHelper.getBoolean(context, key) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                  && !Settings.System.canWrite(context)) {
                // The Cancel handler unchecks the switch, which writes false and re-enters this
                // case. With false the outer condition fails, so no second dialog appears.
                if (alertDialog == null) {
                  alertDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                  alertDialog.setCancelable(false);
                  alertDialog.setTitle(R.string.show_clear_view_title);
                  alertDialog.setMessage(R.string.write_settings_permission_details);
                  alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          requestWriteSettingsPermission();
                        }
                      });
                  alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          
                          dialog.dismiss();
                          if (showClearViewPreference != null) {
                            showClearViewPreference.setChecked(false);
                          }
                        }
                      });
                }
                alertDialog.show();
              }
            } catch (Throwable e) {
                new StringBuilder("showAlertUseAccessibilityService: ").append(e.getMessage());
              }
          }
          break;
        case "changeLanguage":
          // Finishes the current activity and starts the MiUi or standard main activity, so the
          // interface is rebuilt from scratch.
          if (getActivity() != null) {
            getActivity().finish();
            if (PrefHelper.isMiUi()) {
              startActivity(new Intent(context, MainActivityMiUi.class));
            } else {
              startActivity(new Intent(context, MainActivity.class));
            }
          }
          break;
        case "sleepTimeEnable":
          // Forwards the new enable state under extraSetSleepTime: to the wallpaper service on
          // MiUi, and to the accessibility service elsewhere.
          if (PrefHelper.isMiUi()) {
            Intent timeoutIntent = new Intent(context, SmartScreenWallpaperService.class);
            timeoutIntent.putExtra("extraSetSleepTime", PrefHelper.getBoolean(context, key));
            context.startService(timeoutIntent);
          } else {
            Intent timeoutIntent = new Intent(context, SmartScreenAccessibilityService.class);
            timeoutIntent.putExtra("extraSetSleepTime", PrefHelper.getBoolean(context, key));
            context.startService(timeoutIntent);
          }
          break;
        // A change to any one of the four time keys re-renders both summaries.
        case "hourStartTime":
        case "minuteStartTime":
        case "hourStopTime":
        case "minuteStopTime":
          updateTimeSummaries();
          break;
        case "hideNotification":
          // There are three paths. On MiUi the value goes to the wallpaper service. Enabling while
          // the accessibility service is off shows the prompt. If the service is on, the value,
          // whether on or off, is forwarded to it. Disabling while the service is off sends
          // nothing.
          boolean hideNotificationChecked = PrefHelper.getBoolean(context, key);
          if (PrefHelper.isMiUi()) {
            Intent wallpaperIntent = new Intent(context, SmartScreenWallpaperService.class);
            wallpaperIntent.putExtra("extraHideNotification", hideNotificationChecked);
            context.startService(wallpaperIntent);
          } else if (hideNotificationChecked && !SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)) {
            showAccessibilityDialog();
          } else if (SmartScreenAccessibilityService.isAccessibilityServiceEnabled(context)) {
            Intent turnOnActionIntent = new Intent(context,
                SmartScreenAccessibilityService.class);
            turnOnActionIntent.putExtra("extraHideNotification", hideNotificationChecked);
            context.startService(turnOnActionIntent);
          }
          break;
      }
    }
  }
  
  /**
   * Shared by the double-tap and hide-notification cases. OK opens the system accessibility
   * settings and starts the service. Cancel unchecks both switches, whichever one triggered the
   * dialog. Any exception, such as getActivity() returning null, is swallowed, so no dialog
   * appears.
   */
  private void showAccessibilityDialog() {
    try {
      View dialogView = getActivity().getLayoutInflater().inflate(R.layout.accessibility_dialog_view, null);
      final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
      builder.setCancelable(false);
      builder.setTitle(R.string.conditions_required_title);
      builder.setMessage(R.string.acc_dialog_summary);
      builder.setView(dialogView);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              
              Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
              // When the user comes back from the settings screen, onStart re-syncs both switches
              // with isAccessibilityServiceEnabled.
              startActivityForResult(intent, 0);
              
              // Starts the service right away as well, alongside opening the settings screen.
              Intent intentPublic = new Intent(context, SmartScreenAccessibilityService.class);
              context.startService(intentPublic);
            }
          });
      builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              
              dialog.dismiss();
              if (doubleTapPreference != null) {
                // Unchecking writes false and fires the change handler again. For
                // hideNotification, false is forwarded to the service only if the service is
                // enabled.
                doubleTapPreference.setChecked(false);
              }
              if (hideNotificationPreference != null) {
                hideNotificationPreference.setChecked(false);
              }
            }
          });
      builder.show();
    } catch (Throwable throwable) {
        new StringBuilder("showAlertUseAccessibilityService: ").append(throwable.getMessage());
      }
  }
  
  private void requestWriteSettingsPermission() {
    // The check is repeated because the OK click can come after the user has already granted the
    // permission another way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
      startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
          Uri.parse("package:" + context.getPackageName())), 6);
    }
  }
  
  /**
   * Defaults are a stop time of 23:00 and a start time of 22:00. Minutes are zero-padded but hours
   * are not, so hour 7 and minute 5 render as "7:05", and hour 22 with no stored minute renders as
   * "22:00". Both time preferences must already have been resolved by onViewCreated.
   */
  private void updateTimeSummaries() {
    String updateMinuteStopTimeString;
    int updateMinuteStopTime = PrefHelper.getInt(context, "minuteStopTime", 0);
    if (updateMinuteStopTime < 10) {
      updateMinuteStopTimeString = "0" + updateMinuteStopTime;
    } else {
      updateMinuteStopTimeString = String.valueOf(updateMinuteStopTime);
    }
    
    String updateMinuteStartTimeString;
    int updateMinuteStartTime = PrefHelper.getInt(context, "minuteStartTime", 0);
    if (updateMinuteStartTime < 10) {
      updateMinuteStartTimeString = "0" + updateMinuteStartTime;
    } else {
      updateMinuteStartTimeString = String.valueOf(updateMinuteStartTime);
    }
    
    int updateHourStopTime = PrefHelper.getInt(context, "hourStopTime", 23);
    stopTimePreference.setSummary(updateHourStopTime + ":" + updateMinuteStopTimeString);
    
    int updateHourStartTime = PrefHelper.getInt(context, "hourStartTime", 22);
    startTimePreference.setSummary(updateHourStartTime + ":" + updateMinuteStartTimeString);
  }
  
  /**
   * Shows a time picker whose tag, set by show(), selects the key pair to write. When it closes,
   * it tells the active service to apply the sleep time again.
   */
  public static final class TimePickerFragment extends android.support.v4.app.DialogFragment
          implements TimePickerDialog.OnTimeSetListener {
    
    private Context context;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Kept here because onTimeSet and onDismiss both need a Context after the dialog is built.
      context = getContext();
      Calendar calendar = Calendar.getInstance();
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      // The picker opens at the current clock time, not the stored one. It uses 24-hour mode when
      // the system setting asks for it.
      return new TimePickerDialog(getActivity(), this, hour, minute,
          DateFormat.is24HourFormat(getActivity()));
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      new StringBuilder("onTimeSet for ").append(getTag());
      // Any tag other than the two known ones writes nothing.
      if (getTag().equals("timeOutOn")) {
        PrefHelper.putInt(context, "hourStartTime", hourOfDay);
        PrefHelper.putInt(context, "minuteStartTime", minute);
      } else if (getTag().equals("timeOutOff")) {
        PrefHelper.putInt(context, "hourStopTime", hourOfDay);
        PrefHelper.putInt(context, "minuteStopTime", minute);
      }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // Runs on every close, including Cancel without choosing a time. It always sends
      // extraSetSleepTime true, to the wallpaper service on MiUi and to the accessibility service
      // elsewhere.
      if (PrefHelper.isMiUi()) {
        Intent intent = new Intent(context, SmartScreenWallpaperService.class);
        intent.putExtra("extraSetSleepTime", true);
        context.startService(intent);
      } else {
        Intent intent = new Intent(context, SmartScreenAccessibilityService.class);
        intent.putExtra("extraSetSleepTime", true);
        context.startService(intent);
      }
    }
  }
}
