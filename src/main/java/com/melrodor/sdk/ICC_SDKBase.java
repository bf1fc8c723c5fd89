/*
 * Holds the game activity for the SDK classes built on it. On construction it sets the logger's
 * debug flag and log path from that activity, then checks that the app's manifest requests each
 * permission in usePermissions. A missing permission is logged with the line to add and aborts
 * construction with an Error.
 */
package com.melrodor.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melrodor.sdk.util.ICC_Logger;

import java.util.Arrays;
import java.util.List;

abstract class ICC_SDKBase extends ICC_SDKPermissions {
	protected Activity _gameActivity;

	
	ICC_SDKBase(Activity activity) {
		super(activity);
		setGameActivity(activity);
	}

	protected void checkPermissions(Activity activity) {
		try {
			List<String> permissions = Arrays.asList(activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			boolean hasDenied = false;
			// READ_EXTERNAL_STORAGE 仅在 API 16 及以上检查
			for (String value : usePermissions) {
				// The != compares references, which works here because value comes from the same
				// constant array; on API 15 and lower the READ_EXTERNAL_STORAGE entry is skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || value != Manifest.permission.READ_EXTERNAL_STORAGE) {
					if (permissions.indexOf(value) <= -1) {
						hasDenied = true;
						ICC_Logger
								.warn(String.format("Permission denied, add <uses-permission android:name=\"%s\"/> in AndroidManifest.xml", value));
					}
				}
			}

			if (hasDenied) {
				// An Error is not an Exception, so it passes the catch below; failures caught
				// there, such as the package lookup, are only printed, and the pass message is
				// still logged.
				throw new Error("Permission denied");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		ICC_Logger.info("SDK Permission check pass");
	}

	protected void setGameActivity(Activity activity) {
		// Set before checkPermissions so that its warnings already use the debug flag and log
		// path.
		ICC_Logger.DEBUGGABLE = 0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		ICC_Logger.PATH = activity.getFilesDir() + "/MELRODOR_SDK/debug.log";
		
		_gameActivity = activity;
		checkPermissions(activity);
	}

	public Activity getGameActivity() {
		return this._gameActivity;
	}
	public Context getApplicationContext() {
		return this.getGameActivity().getApplicationContext();
	}
	
	public static final String[] usePermissions = new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };


}
