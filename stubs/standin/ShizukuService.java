/*
 * Stand-in for the Shizuku service, the privileged host app that can't run here. It really runs
 * the processes it is asked for, on this machine, as the user that runs it. Its permission is
 * granted only when its caller sets `granted`; requests for it are recorded. start() hands its
 * binder to the app the way the Shizuku app does: through the app's ShizukuProvider.
 */
package standin;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Implements the Shizuku server binder inside this process. The permission answer comes from the
 * public granted field, attachApplication hands that answer and this process's uid to the app, and
 * newProcess starts real local processes whose output goes to temporary files. start() must run
 * before the app can reach the binder.
 */
public class ShizukuService extends IShizukuService.Stub {
	
	public boolean granted;
	public final List<Integer> permissionRequests = new ArrayList<>();
	
	/** Sends this service's binder to the app's provider, as the Shizuku app does when it starts. */
	public ShizukuService start(Context app) {
		Bundle extras = new Bundle();
		extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
		app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"), "sendBinder", null, extras);
		return this;
	}
	
	/** The service stops: the app loses the binder. */
	public static void stop() {
		Shizuku.onBinderReceived(null, "moe.shizuku.privileged.api");
	}
	
	@Override
	public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
		Bundle reply = new Bundle();
		reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
		reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, getVersion());
		reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
		reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
		application.bindApplication(reply);
	}
	
	@Override
	public int getVersion() {
		return ShizukuApiConstants.SERVER_VERSION;
	}
	
	@Override
	public int getUid() {
		// Gives this process's own uid, while the real server reports the root or shell uid it
		// runs as.
		return android.os.Process.myUid();
	}
	
	@Override
	public boolean checkSelfPermission() {
		return granted;
	}
	
	@Override
	public void requestPermission(int requestCode) {
		// Only records the code: no dialog is shown and no result is ever sent back to the app,
		// unlike the real server, which asks the user and reports the answer.
		permissionRequests.add(requestCode);
	}
	
	@Override
	public boolean shouldShowRequestPermissionRationale() {
		return false;
	}
	
	@Override
	public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);
			if (env != null) {
				for (String pair : env) {
					int eq = pair.indexOf('=');
					builder.environment().put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			if (dir != null) {
				builder.directory(new File(dir));
			}
			// Output goes to files rather than live pipes, so a read made before the process ends
			// can reach end of file early and miss output written later.
			File out = File.createTempFile("shizuku", ".out");
			File err = File.createTempFile("shizuku", ".err");
			return new RemoteProcess(builder.redirectOutput(out).redirectError(err).start(), out, err);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/** A started process: its output and error as files, its input not connected. */
	private static class RemoteProcess extends IRemoteProcess.Stub {
		private final Process process;
		private final File out;
		private final File err;
		
		RemoteProcess(Process process, File out, File err) {
			this.process = process;
			this.out = out;
			this.err = err;
		}
		
		@Override
		public ParcelFileDescriptor getOutputStream() {
			return null;
		}
		
		@Override
		public ParcelFileDescriptor getInputStream() throws RemoteException {
			return open(out);
		}
		
		@Override
		public ParcelFileDescriptor getErrorStream() throws RemoteException {
			return open(err);
		}
		
		private static ParcelFileDescriptor open(File file) {
			try {
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		
		@Override
		public int waitFor() {
			try {
				return process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		
		@Override
		public boolean waitForTimeout(long timeout, String unit) {
			try {
				return process.waitFor(timeout, TimeUnit.valueOf(unit));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		
		@Override
		public int exitValue() {
			return process.exitValue();
		}
		
		@Override
		public void destroy() {
			process.destroy();
		}
		
		@Override
		public boolean alive() {
			return process.isAlive();
		}
	}
	
	// Not used by the app: a stand-in has no answer for these.
	
	@Override
	public int checkPermission(String permission) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getSELinuxContext() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getSystemProperty(String name, String defaultValue) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setSystemProperty(String name, String value) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int addUserService(IShizukuServiceConnection conn, Bundle args) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int removeUserService(IShizukuServiceConnection conn, Bundle args) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void exit() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void attachUserService(android.os.IBinder binder, Bundle options) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void dispatchPackageChanged(android.content.Intent intent) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isHidden(int uid) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getFlagsForUid(int uid, int mask) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void updateFlagsForUid(int uid, int mask, int value) {
		throw new UnsupportedOperationException();
	}
}
