/*
 * Returns the absolute path of the primary shared storage root.
 */
package com.callebex.zongxotic;

import android.os.Environment;

public class FileUtil {
	
	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
