package com.zenvanex.charge;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;

/**
 * Opened from AboutActivity; shows the same asset file LoginActivity's agreement dialog shows.
 */
public class ServiceAgreementActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_agreement);
		try {
			((TextView) findViewById(R.id.textViewContent)).setText(LoginActivity.readStream(getAssets().open("yhsyxy.txt")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
