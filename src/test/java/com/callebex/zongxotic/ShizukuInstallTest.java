/*
 * Runs at Robolectric's default SDK, where the screens install through Shizuku into the game's
 * data folder under shared storage. runShizuku registers Shizuku's package and starts a
 * ShizukuService with or without this app's permission, and stopShizuku ends it after each test.
 * Tests tap skins and emotes, wait for toasts and read dest; injectError drives ShizukuInjectTask
 * directly to check its error texts.
 */
package com.callebex.zongxotic;

import static com.callebex.zongxotic.AppTestSupport.app;
import static com.callebex.zongxotic.AppTestSupport.launcher;
import static com.callebex.zongxotic.AppTestSupport.open;
import static com.callebex.zongxotic.AppTestSupport.waitUntil;
import static com.callebex.zongxotic.AppTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ShizukuService;
import standin.WebHost;

/** Android 12+ (the SDK the tests run): the zip goes through Shizuku into the game's data folder. */
@RunWith(RobolectricTestRunner.class)
public class ShizukuInstallTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File web;
	private File dest;
	
	@Before
	public void serveZips() throws Exception {
		web = tmp.newFolder("web");
		WebHost.install(web);
		// Built from FileUtil, the same storage root the app uses.
		dest = new File(FileUtil.getExternalStorageDir(), "Android/data/com.mobile.legends/files/dragon2017");
	}
	
	@After
	public void stopShizuku() {
		// Stopped after each test so the next one can start with Shizuku absent.
		ShizukuService.stop();
	}
	
	private static ShizukuService runShizuku(boolean granted) {
		PackageInfo info = new PackageInfo();
		info.packageName = ShizukuUtil.SHIZUKU_PACKAGE;
		// Makes ShizukuUtil.isShizukuInstalled true.
		shadowOf(app().getPackageManager()).installPackage(info);
		ShizukuService service = new ShizukuService();
		// false leaves it running without this app's permission.
		service.granted = granted;
		return service.start(app());
	}
	
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dest, path).toPath()), StandardCharsets.UTF_8);
	}
	
	private static void waitForToast(String text) {
		waitUntil(() -> ShadowToast.showedToast(text));
	}
	
	@Test
	public void skinTapInstallsTheZipThroughShizuku() throws Exception {
		runShizuku(true);
		zip(new File(web, "github.com/example-mirror/SuppD/raw/main/angela_def_venom.zip"),
				"Android/", "", "Android/Skin/venom.bin", "skin bytes", "top.txt", "top", "../../outside.txt", "no");
		SupportActivity screen = open(launcher(), R.id.button2, SupportActivity.class);
		screen.findViewById(R.id.angela_venom).performClick();
		waitForToast("Injecting Success");
		// The screen announces the skin it injects before it reports the result.
		assertTrue(ShadowToast.showedToast("Injecting : Angela Venom"));
		assertEquals("skin bytes", read("Android/Skin/venom.bin"));
		assertEquals("top", read("top.txt"));
		try (Stream<Path> all = Files.walk(new File(FileUtil.getExternalStorageDir()).toPath())) {
			assertFalse(all.anyMatch(p -> p.endsWith("outside.txt")));
		}
	}
	
	@Test
	public void normalSkinInstallsItsHerosBackup() throws Exception {
		runShizuku(true);
		// The normal button installs the hero's backup zip; the space is part of the file's name.
		zip(new File(web, "github.com/example-owner/SUPPORT-CALLEBEX/raw/main/MATHILDA BACKUP.zip"), "top.txt", "mathilda default");
		open(launcher(), R.id.button2, SupportActivity.class).findViewById(R.id.mathilda_normal).performClick();
		waitForToast("Injecting Success");
		assertEquals("mathilda default", read("top.txt"));
	}
	
	@Test
	public void emoteTapStoresItsZipNameAndInstallsIt() throws Exception {
		runShizuku(true);
		zip(new File(web, "github.com/sample-user/sample-repo/raw/main/chou_def_eliteN.zip"), "Emote/chou.bin", "emote bytes");
		EmoteActivity screen = open(launcher(), R.id.button1, EmoteActivity.class);
		GridView grid = screen.findViewById(R.id.gridview1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.linear1).performClick();
		waitForToast("Injecting Success");
		// The tap stored "EMOTE.zip" under "zip" in the sp preferences.
		assertEquals("EMOTE.zip", screen.getSharedPreferences("sp", Activity.MODE_PRIVATE).getString("zip", ""));
		assertEquals("emote bytes", read("Emote/chou.bin"));
	}
	
	@Test
	public void runningButNotPermittedAsksShizukuForPermission() throws Exception {
		ShizukuService service = runShizuku(false);
		zip(new File(web, "github.com/example-mirror/SuppD/raw/main/angela_def_venom.zip"), "top.txt", "top");
		SupportActivity screen = open(launcher(), R.id.button2, SupportActivity.class);
		screen.findViewById(R.id.angela_venom).performClick();
		// 100 is the request code the tap passed; the loop polls until Shizuku has received it.
		waitUntil(() -> service.permissionRequests.contains(100));
		// Without permission, the destination must not even be created.
		assertFalse(dest.exists());
	}
	
	@Test
	public void withoutShizukuBothScreensOpenTheTutorial() {
		// No runShizuku here: Shizuku is neither installed nor running, so each way in must lead
		// to the tutorial.
		DashboardActivity launcher = launcher();
		SupportActivity support = open(launcher, R.id.button2, SupportActivity.class);
		support.findViewById(R.id.angela_venom).performClick();
		waitForToast("Permission Eror, Run your Shizuku App!");
		assertTutorialStarted(support);
		support.findViewById(R.id.linear_shizu).performClick();
		// The Shizuku shortcut opens the tutorial too.
		assertTutorialStarted(support);
		EmoteActivity emote = open(launcher, R.id.button1, EmoteActivity.class);
		emote.findViewById(R.id.linear_shizu).performClick();
		assertTutorialStarted(emote);
		GridView grid = emote.findViewById(R.id.gridview1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.linear1).performClick();
		// The emote tap starts the tutorial later, not during performClick, so the test polls for
		// it.
		waitUntil(() -> shadowOf(emote).peekNextStartedActivity() != null);
		assertTutorialStarted(emote);
	}
	
	private static void assertTutorialStarted(Activity screen) {
		// getNextStartedActivity consumes the intent, so each call checks a new start.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShizukuTutorialActivity.class.getName(), started.getComponent().getClassName());
	}
	
	/**
	 * Runs the task with Shizuku required and returns its error text, or "completed" on success.
	 * The one-element array lets the callback set the result.
	 */
	private String injectError(String url) {
		String[] error = new String[1];
		new ShizukuInjectTask(launcher()).setDestination(dest.getAbsolutePath()).setShizukuRequired(true).addCallback(new ShizukuInjectTask.Callback() {
			public void onStart() {
			}
			public void onProgress(int p) {
			}
			public void onComplete(boolean ok) {
				error[0] = "completed";
			}
			public void onError(String e) {
				error[0] = e;
			}
		}).execute(url);
		// The callbacks run on the main looper, which waitUntil keeps idling.
		waitUntil(() -> error[0] != null);
		// A failed run must leave dest uncreated.
		assertFalse(dest.exists());
		return error[0];
	}
	
	@Test
	public void injectTaskReportsAMissingZipOrMissingShizukuAndWritesNothing() throws Exception {
		// No zip is placed under web for this URL, so the download fails with 404.
		String url = "https://github.com/example-owner/SUPPORT-CALLEBEX/raw/main/FLORYN%20ELITE.zip";
		// This call comes before runShizuku, so the task refuses without downloading.
		assertTrue(injectError(url).contains("Shizuku is not running"));
		runShizuku(true);
		String missing = injectError(url);
		assertTrue(missing, missing.contains("404"));
	}
}
