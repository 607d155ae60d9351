/*
 * Puts the string from getContent into the activity_text layout's TextView during onCreate, and
 * turns on the action bar's up button, which finish closes. Subclasses change only getContent, so
 * an override runs inside onCreate, after setContentView.
 */
package com.zenvanex.charge;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Opened from AboutActivity; shows a text, the FAQ here and the other info screens' in their
 * subclasses.
 */
public class FAQActivity extends ActionBarActivity {

	protected String getContent() {
		return getString(R.string.faq_text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because findViewById finds nothing until it is.
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.textViewContent)).setText(getContent());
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
