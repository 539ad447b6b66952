/*
 * Fills the preference's entries with app labels and its entry values with package names, for
 * installed packages that have a launcher intent, sorted by label. Each constructor calls
 * loadAppList. It starts a GetAppsTask only when the "switchEnable" and "exceptList" preferences
 * are both true and no load has started. The task shows a blocking progress dialog, collects into
 * two lists on a background thread, and then publishes them on the UI thread.
 */
package com.solteno.customui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.solteno.util.PrefHelper;
import com.solteno.sensorsforconverpro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Multi-select preference listing the launchable installed applications.
 */
public class MultiSelectListAppsPreference extends MultiSelectListPreference {
	private Context context;
	/**
	 * Set by the background task as its work begins and never reset, so one loaded list serves the
	 * preference's lifetime.
	 */
	public boolean loadStarted = false;
	/**
	 * Parallel lists: index i of appNames labels the package at index i of packageNames.
	 */
	private List<CharSequence> appNames = new ArrayList<CharSequence>();
	private List<CharSequence> packageNames = new ArrayList<CharSequence>();

	public MultiSelectListAppsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		loadAppList();
	}

	public MultiSelectListAppsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadAppList();
	}

	public MultiSelectListAppsPreference(Context context) {
		super(context);
		this.context = context;
		loadAppList();

	}

	public final void loadAppList() {
		new StringBuilder("init...mContext = ").append(context);
		// Without both preferences enabled, entries stay unset, and the list is not loaded until
		// another call finds them enabled.
		if (!loadStarted && PrefHelper.getBoolean(context, "switchEnable") && PrefHelper.getBoolean(context, "exceptList")) {
			new GetAppsTask().execute(true);
		}
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
	}

	/**
	 * This AsyncTask will Loads a list of all installed applications.
	 */
	private final class GetAppsTask extends AsyncTask<Object, Object, Object> {
		private final String taskName = "GetAppsAsyncTask";
		private ProgressDialog progressDialog;


		@Override
		protected void onPreExecute() {
			// Indeterminate, non-cancelable dialog, so the user waits until onPostExecute
			// dismisses it.
			progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.loading_all_apps_waiting), true);
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... args) {
			try {
				loadStarted = true;

				final PackageManager packageManager = context.getPackageManager();

				List<PackageInfo> packages = packageManager.getInstalledPackages(0);

				// Sorts by visible label with String.compareTo, which is case-sensitive: "Zebra"
				// sorts before "apple".
				Collections.sort(packages, new Comparator<PackageInfo>() {
					@Override
					public int compare(PackageInfo lhs, PackageInfo rhs) {
						new StringBuilder("Sort compare lhs.packageName = ").append(lhs.packageName)
								.append(", rhs.packageName = ").append(rhs.packageName);
						String first = lhs.applicationInfo.loadLabel(packageManager).toString();
						String second = rhs.applicationInfo.loadLabel(packageManager).toString();
						return first.compareTo(second);
					}
				});

				int packagesSize = packages.size();
				for (int i = 0; i < packagesSize; i++) {
					PackageInfo packageInfo = packages.get(i);
					if (packageInfo != null) {
						// Packages with no launcher activity return null here and are left out.
						Intent mainIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
						if (mainIntent != null) {
							String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
							// The pair is added unless both the label and the package are already
							// listed, so two apps sharing a label both appear.
							if (!appNames.contains(appName) || !packageNames.contains(packageInfo.packageName)) {
								appNames.add(appName);
								packageNames.add(packageInfo.packageName);
							}
						}
					}
				}

			} catch (Throwable e) {
				new StringBuilder("getAllApps: ").append(e.getMessage());
			}
			// Always true, even after a caught failure, so onPostExecute publishes whatever was
			// collected before the error.
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			if ((Boolean) result) {
				progressDialog.dismiss();
				
				// Entries and values come from the same index order, keeping each label matched to
				// its package.
				setEntries(appNames.toArray(new CharSequence[0]));
				setEntryValues(packageNames.toArray(new CharSequence[0]));				
			}

		}

	}
}
