/*
 * Hosts the form screen. onCreate builds a FormBuilder over the list and progress bar and shows
 * the reply already held in the shared state. A caller must therefore store that reply in
 * AppDataManager before starting this activity with a school code in "scode".
 */
package com.dalmero.parentupp.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a school's reply, kept in AppDataManager.studentJson, as a form of sections and rows.
 */
public class MultipurposeActivity extends AppCompatActivity {

	AppDataManager appState = AppDataManager.getInstance();
	FormBuilder formBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getTheme().applyStyle(R.style.StyleAppParentUpp, false);
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.form_view);
		getSupportActionBar().setTitle(appState.findSchool(getIntent().getStringExtra("scode")).getCode());
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 149, 0)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		formBuilder = new FormBuilder(this, (ListView) findViewById(R.id.form_list), (ProgressBar) findViewById(R.id.form_progress));
		// The FormBuilder must exist before this call, because showReply fills its adapter.
		formBuilder.showReply(appState.studentJson);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// shows the values SelectSublistActivity wrote while it was open
		formBuilder.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
