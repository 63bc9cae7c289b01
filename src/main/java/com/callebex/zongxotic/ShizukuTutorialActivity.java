/*
 * Shows the shizuku_tutorial layout, whose text the tests expect to explain installing Shizuku and
 * starting its service.
 */
package com.callebex.zongxotic;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ShizukuTutorialActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.shizuku_tutorial);
	}
}
