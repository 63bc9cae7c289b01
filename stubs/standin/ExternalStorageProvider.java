/*
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents), which doesn't run under Robolectric. It serves the
 * external storage folder with document ids "primary:<path relative to that folder>", as far as
 * DocumentFile and DocumentsContract reach it from the app.
 */
package standin;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps "primary:" document ids to java.io.File paths under the external storage folder and back,
 * and answers each DocumentsProvider call directly on those files under one fixed root. Queries
 * build their cursor rows from the files' own metadata.
 */
public class ExternalStorageProvider extends DocumentsProvider {
	
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	private static final String PRIMARY = "primary:";
	private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
	private static File root() {
		return Environment.getExternalStorageDirectory();
	}
	
	/** java.io.File drops the doubled and trailing "/" that the app's ids may carry. */
	private static File toFile(String documentId) throws FileNotFoundException {
		if (!documentId.startsWith(PRIMARY)) {
			throw new FileNotFoundException(documentId);
		}
		String path = documentId.substring(PRIMARY.length());
		return path.isEmpty() ? root() : new File(root(), path);
	}
	
	private static String toId(File file) {
		String rootPath = root().getAbsolutePath();
		String path = file.getAbsolutePath();
		return PRIMARY + (path.equals(rootPath) ? "" : path.substring(rootPath.length() + 1));
	}
	
	private static void addRow(MatrixCursor cursor, File file) {
		MatrixCursor.RowBuilder row = cursor.newRow();
		row.add(Document.COLUMN_DOCUMENT_ID, toId(file));
		// Every file that is not a folder is reported as application/octet-stream, whereas the
		// system provider derives the type from the file's extension.
		row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
		row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
		row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
		// Only delete, write and create are offered here, while the system provider also offers
		// rename, among others.
		row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
		row.add(Document.COLUMN_SIZE, file.length());
	}
	
	@Override
	public Cursor queryRoots(String[] projection) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE});
		cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, PRIMARY).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD).add(Root.COLUMN_TITLE, "Internal storage");
		return cursor;
	}
	
	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		File file = toFile(documentId);
		if (!file.exists()) {
			throw new FileNotFoundException(documentId);
		}
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		addRow(cursor, file);
		return cursor;
	}
	
	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
		File[] children = toFile(parentDocumentId).listFiles();
		if (children == null) {
			throw new FileNotFoundException(parentDocumentId);
		}
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		for (File child : children) {
			addRow(cursor, child);
		}
		return cursor;
	}
	
	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		File file = new File(toFile(parentDocumentId), displayName);
		try {
			// An existing file or folder of that name is reused and its id returned, whereas the
			// system provider picks a new unique name instead.
			if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdirs() || file.isDirectory() : file.createNewFile() || file.isFile())) {
				throw new FileNotFoundException("can't create " + file);
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return toId(file);
	}
	
	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(toFile(documentId), ParcelFileDescriptor.parseMode(mode));
	}
	
	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		File file = toFile(documentId);
		if (!file.exists()) {
			throw new FileNotFoundException(documentId);
		}
		delete(file);
	}
	
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
	
	/** The folder itself counts too, so that a tree's own document with a trailing "/" passes. */
	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		try {
			String parent = toFile(parentDocumentId).getAbsolutePath();
			String child = toFile(documentId).getAbsolutePath();
			return child.equals(parent) || child.startsWith(parent + "/");
		} catch (FileNotFoundException e) {
			return false;
		}
	}
}
