/*
 * Checks the screens at the default SDK without downloading anything. The launcher's buttons open
 * the emote and support screens, and both go back by starting the launcher again with a slide. It
 * also checks the emote grid's size and contents, the support screen's images and the tutorial
 * text.
 */
package com.callebex.zongxotic;

import static com.callebex.zongxotic.AppTestSupport.launcher;
import static com.callebex.zongxotic.AppTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	
	/**
	 * The back arrow and the back key must each start DashboardActivity again, with slide-in-left
	 * entering and slide-out-right leaving.
	 */
	private static void assertReturnsToLauncher(Activity screen) {
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.imageview1).performClick();
		assertEquals(DashboardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(android.R.anim.slide_in_left, shadow.getPendingTransitionEnterAnimationResourceId());
		// This gives a second start to read, separate from the arrow's, since
		// getNextStartedActivity consumed the first.
		screen.onBackPressed();
		assertEquals(DashboardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(android.R.anim.slide_out_right, shadow.getPendingTransitionExitAnimationResourceId());
	}
	
	@Test
	public void launcherOpensBothScreensAndTheyReturnToIt() {
		DashboardActivity launcher = launcher();
		// The same launcher is tapped twice; open reads each start in turn.
		assertReturnsToLauncher(open(launcher, R.id.button1, EmoteActivity.class));
		assertReturnsToLauncher(open(launcher, R.id.button2, SupportActivity.class));
	}
	
	@Test
	public void emoteScreenListsTheEmotesInThreeColumns() {
		EmoteActivity screen = open(launcher(), R.id.button1, EmoteActivity.class);
		GridView grid = screen.findViewById(R.id.gridview1);
		assertEquals(3, grid.getNumColumns());
		// 76 cells, positions 0 to 75, so the last one is fetched at 75.
		assertEquals(76, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid);
		View last = grid.getAdapter().getView(75, null, grid);
		assertEquals("Genius!", ((TextView) first.findViewById(R.id.textview1)).getText().toString());
		assertEquals("Golden Flash", ((TextView) last.findViewById(R.id.textview1)).getText().toString());
		// Visible at the default SDK; FolderInstallTest finds it hidden on Android 11.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_shizu).getVisibility());
	}
	
	@Test
	public void supportScreenShowsRoleIconsAndThumbnailPlaceholders() {
		SupportActivity screen = open(launcher(), R.id.button2, SupportActivity.class);
		for (int id : new int[] {R.id.sp1, R.id.sp8}) {
			assertEquals(R.drawable.role3, shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
		for (int id : new int[] {R.id.angela_backup, R.id.mathilda_mpl}) {
			// Thumbnails show the backgroundsource placeholder drawable.
			assertEquals(R.drawable.backgroundsource, shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
	}
	
	@Test
	public void tutorialScreenTellsHowToGetShizuku() {
		// Built on its own, since no launcher button opens it.
		ShizukuTutorialActivity screen = Robolectric.buildActivity(ShizukuTutorialActivity.class).setup().get();
		String text = ((TextView) screen.findViewById(R.id.textview2)).getText().toString();
		// The whole text doubles as the failure message, so a mismatch shows what the screen says.
		assertTrue(text, text.contains("Install the Shizuku app") && text.contains("start its service"));
	}
}
