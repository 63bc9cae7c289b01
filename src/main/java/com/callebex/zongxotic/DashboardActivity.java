/*
 * Launcher screen: button1 opens EmoteActivity and button2 opens SupportActivity. Below Android 12
 * it also asks for a folder through the system tree picker whenever D_URI in the private "sp"
 * preferences is still empty. The picked tree's access is persisted and its document URI is stored
 * as D_URI, so after one successful pick later starts ask nothing. A cancelled pick leaves D_URI
 * empty, and the next start asks again.
 */
package com.callebex.zongxotic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class DashboardActivity extends AppCompatActivity {
	
	/**
	 * Request code that onActivityResult matches to pick out the folder picker's answer; results
	 * with other codes are ignored.
	 */
	public static final int REQ_CD_FOLDER = 1001;
	
	private Button button1;
	private Button button2;
	
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.dashboard);
		initialize(_savedInstanceState);
		// Runs after initialize because it reads sp, which initialize sets.
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		button1 = findViewById(R.id.button1);
		button2 = findViewById(R.id.button2);
		sp = getSharedPreferences("sp", Activity.MODE_PRIVATE);
		
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				startActivity(new Intent(DashboardActivity.this, EmoteActivity.class));
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				startActivity(new Intent(DashboardActivity.this, SupportActivity.class));
			}
		});
	}
	
	private void initializeLogic() {
		// below Android 12 the screens write through the game folder the user grants once
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && sp.getString("D_URI", "").equals("")) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// This is only the picker's starting folder; the user can still choose another one,
			// and whatever is chosen gets stored.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Android/data/com.mobile.legends/files/dragon2017"));
			startActivityForResult(intent, REQ_CD_FOLDER);
		}
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		if (_requestCode == REQ_CD_FOLDER && _resultCode == Activity.RESULT_OK && _data != null && _data.getData() != null) {
			Uri treeUri = _data.getData();
			// Persisting the read and write grant keeps the stored URI usable after the app
			// restarts.
			getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// the screens append a file name to D_URI, so it ends with an encoded "/"
			sp.edit().putString("D_URI", DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)).toString().concat("%2F")).commit();
		}
	}
}
