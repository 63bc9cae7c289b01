/*
 * Stand-in for the web hosts that serve the zips and pictures (there is no network here): every
 * https URL is answered from a local folder, the system property "standin.webhost.root", at
 * <host>/<path>. 200 with Content-Length for a file there, 404 for anything else.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class WebHost extends URLStreamHandler {
	
	public static final String ROOT = "standin.webhost.root";
	
	/** Serves https from root; the handler is installed once for the JVM. */
	public static synchronized void install(File root) {
		System.setProperty(ROOT, root.getAbsolutePath());
		try {
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new WebHost() : null);
		} catch (Error alreadySet) {
			// installed by an earlier test: it reads the root from the property
		}
	}
	
	@Override
	protected URLConnection openConnection(URL url) {
		return new Connection(url);
	}
	
	private static class Connection extends HttpURLConnection {
		private File file;
		
		Connection(URL url) {
			super(url);
		}
		
		@Override
		public void connect() throws IOException {
			if (file == null) {
				try {
					// Only the host and path pick the file; the query and fragment are ignored.
					file = new File(System.getProperty(ROOT), url.getHost() + url.toURI().getPath());
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
				responseCode = file.isFile() ? HTTP_OK : HTTP_NOT_FOUND;
				responseMessage = responseCode == HTTP_OK ? "OK" : "Not Found";
				connected = true;
			}
		}
		
		@Override
		public int getResponseCode() throws IOException {
			connect();
			return responseCode;
		}
		
		@Override
		public long getContentLengthLong() {
			try {
				connect();
			} catch (IOException e) {
				return -1;
			}
			return responseCode == HTTP_OK ? file.length() : -1;
		}
		
		@Override
		public int getContentLength() {
			long length = getContentLengthLong();
			return length > Integer.MAX_VALUE ? -1 : (int) length;
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (responseCode != HTTP_OK) {
				throw new FileNotFoundException(url.toString());
			}
			return new FileInputStream(file);
		}
		
		@Override
		public void disconnect() {
		}
		
		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
