package com.zenrelix.plansyscohada;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the app's name and what it holds.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about);
	}
}
