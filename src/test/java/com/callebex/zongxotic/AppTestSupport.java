package com.callebex.zongxotic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

/** Starts screens the way a user does, from the launcher, and waits for background work. */
class AppTestSupport {
	
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
	
	static DashboardActivity launcher() {
		// setup runs the activity through resume, so the launcher's startup logic has already run.
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}
	
	/** Taps the launcher's button and starts the screen that it asked for, its storage permission granted. */
	static <T extends Activity> T open(DashboardActivity launcher, int buttonId, Class<T> screen) {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		launcher.findViewById(buttonId).performClick();
		// getNextStartedActivity consumes the intent, so each tap is matched exactly once.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// The screen is built from the very intent the launcher sent.
		return Robolectric.buildActivity(screen, started).setup().get();
	}
	
	static void waitUntil(BooleanSupplier done) {
		// real time: Robolectric's SystemClock stands still while the test sleeps
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			// The test fails after 20 seconds instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs posted main-thread work, such as AsyncTask results and toasts, which the
			// condition depends on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
	
	/** Writes a zip of name/content pairs; a name ending in "/" is a folder. */
	static void zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come as name/content pairs. An odd count throws when reading the missing
			// content.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}
}
