/*
 * Set it up with setDestination, setShizukuRequired and addCallback, then execute it with the zip
 * URL as the first argument. In the background it checks Shizuku once, downloads the zip, unpacks
 * it and copies the unpacked tree with sh, returning null on success or an error text. Download
 * percentages reach every callback through onProgressUpdate, and onPostExecute turns the result
 * into onComplete(true) or onError, both on the main thread.
 */
package com.callebex.zongxotic;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;
import rikka.shizuku.Shizuku;

/**
 * Downloads a zip, unpacks it into a staging folder in the app's external cache and copies
 * that tree into the destination. Only Shizuku's shell user may write another app's
 * Android/data folder, so the copy runs in a process that Shizuku starts.
 */
public class ShizukuInjectTask extends AsyncTask<String, Integer, String> {
	
	/**
	 * onStart comes first, then onProgress values from 0 to 100, then onComplete(true) on success
	 * or onError with the text.
	 */
	public interface Callback {
		void onStart();
		void onProgress(int _progress);
		void onComplete(boolean _success);
		void onError(String _error);
	}
	
	private final Activity activity;
	private final ArrayList<Callback> callbacks = new ArrayList<>();
	private String destination = "";
	/**
	 * When false and Shizuku isn't ready, the copy runs in the app's own process instead of
	 * failing early.
	 */
	private boolean shizukuRequired = false;
	
	public ShizukuInjectTask(Activity _activity) {
		activity = _activity;
	}
	
	public ShizukuInjectTask setDestination(String _destination) {
		destination = _destination;
		return this;
	}
	
	public ShizukuInjectTask setShizukuRequired(boolean _required) {
		shizukuRequired = _required;
		return this;
	}
	
	public ShizukuInjectTask addCallback(Callback _callback) {
		callbacks.add(_callback);
		return this;
	}
	
	@Override
	protected void onPreExecute() {
		for (Callback c : callbacks) {
			c.onStart();
		}
	}
	
	@Override
	protected String doInBackground(String... _url) {
		boolean shizuku = ShizukuUtil.isReady();
		if (shizukuRequired && !shizuku) {
			return "Shizuku is not running or not permitted";
		}
		File staging = new File(activity.getExternalCacheDir(), "inject");
		try {
			// Cleared first so that files left by an earlier run can't get into this copy.
			deleteTree(staging);
			File zip = new File(staging, "download.zip");
			File files = new File(staging, "files");
			String error = download(_url[0], zip);
			if (error != null) {
				return error;
			}
			unzip(zip, files);
			// Example: destination /d gives mkdir -p '/d' && cp -r '…/inject/files/.' '/d'. The
			// trailing "/." copies the folder's contents, so top.txt lands at /d/top.txt, not
			// under a files subfolder.
			String command = "mkdir -p " + quote(destination) + " && cp -r " + quote(files.getAbsolutePath() + "/.") + " " + quote(destination);
			int exit;
			if (shizuku) {
				IRemoteProcess process = IShizukuService.Stub.asInterface(Shizuku.getBinder()).newProcess(new String[] {"sh", "-c", command}, null, null);
				process.waitFor();
				exit = process.exitValue();
			}
			else {
				exit = Runtime.getRuntime().exec(new String[] {"sh", "-c", command}).waitFor();
			}
			// Exit 0 gives null, meaning success; exit 1 gives "Copy failed with exit code 1".
			return exit == 0 ? null : "Copy failed with exit code " + exit;
		}
		catch (Exception e) {
			// Any exception, from the download, the unzip or the remote process, becomes its
			// toString as the error text.
			return e.toString();
		}
		finally {
			// Runs on every way out, so no downloaded or unpacked file stays in the cache.
			deleteTree(staging);
		}
	}
	
	private String download(String _url, File _zip) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setRequestMethod("GET");
		connection.connect();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "Download failed: HTTP " + connection.getResponseCode();
		}
		long size = connection.getContentLength();
		_zip.getParentFile().mkdirs();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(_zip)) {
			byte[] buffer = new byte[4096];
			long sum = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				sum += count;
				// Progress is published only when the server gave a length, since getContentLength
				// is -1 otherwise. For example, 2048 of 8192 bytes gives 25; sum is a long, so the
				// multiply can't overflow for large files.
				if (size > 0) {
					publishProgress((int) (sum * 100 / size));
				}
			}
		}
		return null;
	}
	
	private void unzip(File _zip, File _dir) throws IOException {
		_dir.mkdirs();
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zip)))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Drops entries with a ".." segment, such as "../outside.txt", which would resolve
				// outside _dir.
				if (hasParentSegment(entry.getName())) {
					continue;
				}
				File target = new File(_dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = zis.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
			}
		}
	}
	
	private static boolean hasParentSegment(String _name) {
		// Backslashes count as separators too, so "..\x" is caught; "a..b" is not a ".." segment
		// and passes.
		for (String segment : _name.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}
	
	private static String quote(String _s) {
		// Wraps the text in single quotes for sh. Each ' becomes '\'' (close, escaped quote,
		// reopen), so a'b gives 'a'\''b'.
		return "'" + _s.replace("'", "'\\''") + "'";
	}
	
	private static void deleteTree(File _file) {
		File[] children = _file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		_file.delete();
	}
	
	@Override
	protected void onProgressUpdate(Integer... _progress) {
		for (Callback c : callbacks) {
			c.onProgress(_progress[_progress.length - 1]);
		}
	}
	
	@Override
	protected void onPostExecute(String _error) {
		for (Callback c : callbacks) {
			if (_error == null) {
				c.onComplete(true);
			}
			else {
				c.onError(_error);
			}
		}
	}
}
