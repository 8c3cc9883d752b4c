/*
 * Shows the tutorial layout until its close button calls closeTutorial, which finishes this
 * activity and returns to the one that started it.
 */
package com.oblatia.selfiememe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows how the app is used. MainActivity opens it on the first launch and from its tutorial icon.
 */
public class Tutorial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
	}

	public void closeTutorial(View v) {
		finish();
	}
}
