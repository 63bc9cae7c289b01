/*
 * Each test forces SDK_INT to Android 11, gives WebHost a temporary folder where zips are placed
 * by host and path, and registers ExternalStorageProvider as the documents provider. A granted
 * tree then resolves to real files under the game folder. grantGameFolder answers the launcher's
 * picker request as a user would; the tests then tap skins and emotes and check the folder, the
 * toasts and the dialogs.
 */
package com.callebex.zongxotic;

import static com.callebex.zongxotic.AppTestSupport.launcher;
import static com.callebex.zongxotic.AppTestSupport.open;
import static com.callebex.zongxotic.AppTestSupport.waitUntil;
import static com.callebex.zongxotic.AppTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ExternalStorageProvider;
import standin.WebHost;

/** Android 11 and lower: the zip goes through the game folder that the user granted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentsQueryShadow.class)
public class FolderInstallTest {
	
	/**
	 * Document id of the folder the launcher offers as the picker's starting point.
	 */
	private static final String GAME_FOLDER = "primary:Android/data/com.mobile.legends/files/dragon2017";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private int sdk;
	private File web;
	private File folder;
	
	@Before
	public void android11() throws Exception {
		sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static final, so it is set by reflection; R is Android 11, which makes the
		// launcher ask for a folder.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
		web = tmp.newFolder("web");
		WebHost.install(web);
		// Where files written through the granted tree should appear; it is made now so the folder
		// exists before any tap.
		folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mobile.legends/files/dragon2017");
		folder.mkdirs();
		ProviderInfo info = new ProviderInfo();
		info.authority = ExternalStorageProvider.AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.packageName = "com.android.externalstorage";
		info.name = ExternalStorageProvider.class.getName();
		// Creating it with this ProviderInfo registers it under AUTHORITY for the app's content
		// resolver.
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
		// the system lists it as a documents provider
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addOrUpdateProvider(info);
		pm.addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
	}
	
	@After
	public void restoreSdk() {
		// Without this, the changed static could stay at Android 11 for later tests in the same
		// run.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}
	
	/** The launcher asks for the folder; the user picks the game folder. */
	private static DashboardActivity grantGameFolder() {
		DashboardActivity launcher = launcher();
		IntentForResult asked = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, GAME_FOLDER);
		// Answers as the picker would, which runs onActivityResult and stores D_URI.
		shadowOf(launcher).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
		return launcher;
	}
	
	@Test
	public void launcherAsksForTheGameFolderOnceAndStoresIt() {
		DashboardActivity launcher = grantGameFolder();
		// The id with ':' and '/' percent-encoded, as it appears inside a URI.
		String folderDoc = "primary%3AAndroid%2Fdata%2Fcom.mobile.legends%2Ffiles%2Fdragon2017";
		// The tree part, then /document/ with the same id, then the "%2F" the launcher appends.
		assertEquals("content://com.android.externalstorage.documents/tree/" + folderDoc + "/document/" + folderDoc + "%2F",
				launcher.getSharedPreferences("sp", Activity.MODE_PRIVATE).getString("D_URI", ""));
		// A second launcher finds D_URI set and starts no picker.
		assertNull(shadowOf(launcher()).getNextStartedActivityForResult());
	}
	
	@Test
	public void skinTapUnpacksTheZipIntoTheGrantedFolder() throws Exception {
		// Pairs of name and content: a folder, a nested file, a top-level file and a ".." entry
		// that must be dropped.
		zip(new File(web, "github.com/example-mirror/SuppD/raw/main/angela_def_venom.zip"),
				"Android/", "", "Android/Skin/venom.bin", "skin bytes", "top.txt", "top", "../outside.txt", "no");
		SupportActivity screen = open(grantGameFolder(), R.id.button2, SupportActivity.class);
		screen.findViewById(R.id.angela_venom).performClick();
		waitUntil(() -> ShadowToast.showedToast("Success"));
		// The zip's tree lands directly in the granted folder, not in a subfolder named after the
		// zip.
		assertEquals("skin bytes", new String(Files.readAllBytes(new File(folder, "Android/Skin/venom.bin").toPath()), StandardCharsets.UTF_8));
		assertEquals("top", new String(Files.readAllBytes(new File(folder, "top.txt").toPath()), StandardCharsets.UTF_8));
		// This is where "../outside.txt" would land, beside the folder; it must not be there.
		assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
		assertFalse(new File(folder, "angela_def_venom.zip").exists());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse("the download HUD and the unpack dialog are closed", shown.isShowing());
		}
	}
	
	@Test
	public void aZipTheServerLacksIsReportedAndNothingIsUnpackedOnEitherScreen() {
		DashboardActivity launcher = grantGameFolder();
		open(launcher, R.id.button2, SupportActivity.class).findViewById(R.id.angela_venom).performClick();
		waitUntil(() -> ShadowToast.showedToast("There was an error"));
		// Cleared so the next wait sees the emote screen's own error toast, not the support
		// screen's.
		ShadowToast.reset();
		EmoteActivity emote = open(launcher, R.id.button1, EmoteActivity.class);
		GridView grid = emote.findViewById(R.id.gridview1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.linear1).performClick();
		waitUntil(() -> ShadowToast.showedToast("There was an error"));
		assertFalse(ShadowToast.showedToast("Success"));
		assertEquals(0, folder.list().length);
	}
	
	@Test
	public void withoutAGrantedFolderATapShowsItsErrorInsteadOfCrashing() {
		// No grant here, so D_URI is empty and the launcher's picker request stays unanswered.
		open(launcher(), R.id.button2, SupportActivity.class).findViewById(R.id.angela_venom).performClick();
		// Waits for two toasts of any text, then checks that none of them reported success.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(ShadowToast.showedToast("Success"));
	}
	
	@Test
	public void emoteScreenHidesTheShizukuShortcut() {
		EmoteActivity screen = open(grantGameFolder(), R.id.button1, EmoteActivity.class);
		// Android 11 hides the Shizuku shortcut that NavigationTest finds visible at the default
		// SDK.
		assertEquals(View.GONE, screen.findViewById(R.id.linear_shizu).getVisibility());
	}
}
