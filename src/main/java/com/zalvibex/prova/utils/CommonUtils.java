package com.zalvibex.prova.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Small static helpers: app version, current time and elapsed seconds, and the "|"-joined item string.
 */
public class CommonUtils {

	/**
	 * The app's versionName, or "" when the package is not found.
	 */
	public static String getAppInfo(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The current local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String formatCurrTime() {
		// Each call makes a new formatter because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits ASCII whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return format.format(new Date());
	}

	/**
	 * The current time in milliseconds.
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Whole seconds passed since start (a getCurrentTime() value).
	 */
	public static int getElapsedTime(long start) {
		// Integer division drops partial seconds, so 2999 ms gives 2. The int cast overflows past
		// about 68 years.
		return (int) ((getCurrentTime() - start) / 1000);
	}

	/**
	 * Joins the items with "|" (CompetitiveAnalysisActivity splits on it); null gives null.
	 */
	public static String convertStrArrayToStr(String[] array) {
		if (array == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append("|");
			}
			// A null item appends as "null", and an empty array gives "".
			builder.append(array[i]);
		}
		return builder.toString();
	}
}
