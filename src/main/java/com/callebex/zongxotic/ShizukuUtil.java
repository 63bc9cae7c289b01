/*
 * Static Shizuku checks. Installed means the package manager knows its package, running means its
 * binder answers a ping, and ready means running with this app permitted. Ready is what
 * ShizukuInjectTask checks before a copy.
 */
package com.callebex.zongxotic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import rikka.shizuku.Shizuku;

public class ShizukuUtil {
	
	public static final String SHIZUKU_PACKAGE = "moe.shizuku.privileged.api";
	
	public static boolean isShizukuInstalled(Context _context) {
		try {
			_context.getPackageManager().getPackageInfo(SHIZUKU_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static boolean isRunning() {
		return Shizuku.pingBinder();
	}
	
	public static boolean isReady() {
		return isRunning() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
	}
	
	/** Asks Shizuku for its permission; Shizuku shows the prompt. */
	public static void checkPermission(Activity _activity, int _requestCode) {
		Shizuku.requestPermission(_requestCode);
	}
}
