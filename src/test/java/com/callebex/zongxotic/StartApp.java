package com.callebex.zongxotic;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its Robolectric host (not part of the test run; see README): opens the
 * launcher screen, prints the texts it shows and saves a picture of it under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	
	@Test
	public void start() throws Exception {
		// setup lays out the decor view, so its width and height are nonzero for the bitmap.
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// In NATIVE graphics mode, draw renders real pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screenshots/dashboard.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// compress returns false on failure. The assert keeps an empty file from passing.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
		}
		System.out.println("screen saved to " + out.getPath());
	}
	
	private static void printTexts(View v) {
		// isShown skips texts that are hidden themselves or sit inside a hidden parent.
		if (v instanceof TextView && v.isShown()) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
