package com.callebex.zongxotic;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric hands ContentResolver's five-argument query to the provider's five-argument query,
 * which a DocumentsProvider refuses ("Pre-Android-O query format"). Android itself passes it on
 * as a query Bundle: so does this shadow, for the documents provider stand-in.
 */
@Implements(ContentResolver.class)
public class DocumentsQueryShadow extends ShadowContentResolver {
	
	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// createSqlQueryBundle packs the selection, its arguments and the sort order under
		// ContentResolver's query-argument keys. The null is the cancellation signal.
		return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
	}
}
