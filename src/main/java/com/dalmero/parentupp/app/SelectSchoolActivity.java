/*
 * Shows a searchable list of schools and, on a tap, sends the chosen school either to a login
 * screen or, after fetching its student data on a background thread, to a multipurpose screen. The
 * list switches between a favorites adapter over the available schools and an all-schools adapter.
 * Whichever adapter is shown is also registered with the data manager, because the search watcher
 * and clear button filter through the manager's adapter. A busy flag blocks repeated taps while a
 * selection is handled and is cleared on resume or when a selection fails. Both launched screens
 * use request code 100, and returning from either finishes this activity.
 */
package com.dalmero.parentupp.app;

import app.core.AppUtils;
import app.core.ProviderInfo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONObject;

public class SelectSchoolActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView schoolList;
    Button clearButton, toggleButton;
	EditText searchField;
	/**
	 * True while a tap is being handled or the activity is paused; onItemClick ignores taps while
	 * it is set.
	 */
	Boolean busy;
    List<ProviderInfo> availableSchools, schools;
    ProviderInfo selectedSchool;
    SearchableStudentAdapter savedAdapter, favoriteAdapter, allAdapter;
    /**
     * True when favoriteAdapter over availableSchools is shown, false when allAdapter over schools
     * is shown.
     */
    Boolean favoritesOnly;
    AppDataManager schoolManager;
    JSONObject schoolData;

    /**
     * The lists are taken from the data manager when the activity is constructed, before onCreate
     * builds the adapters over them.
     */
    public SelectSchoolActivity() {
        schoolManager = AppDataManager.getInstance();
        availableSchools = schoolManager.getAvailableSchools();
        schools = schoolManager.getSchools();
        busy = false;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Any return from the login or multipurpose screen, whatever its result code, closes this
        // list too.
        if (requestCode == 100)
        {
	        finish();
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
	    // The slide animation is applied after the activity has started finishing.
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		this.getTheme().applyStyle(R.style.StyleAppParentUpp, false);
        super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.content_school_list);
        getSupportActionBar().setTitle(this.getResources().getString(R.string.school_list_header));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 149, 0)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        schoolList = this.findViewById(R.id.schoolList);
        schoolList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        schoolList.setOnItemClickListener(this);

        clearButton = this.findViewById(R.id.clearButton);
        toggleButton = this.findViewById(R.id.toggleButton);
        toggleButton.setVisibility(View.VISIBLE);

        searchField = this.findViewById(R.id.searchField);
        searchField.addTextChangedListener(searchWatcher);

        favoriteAdapter = new SearchableStudentAdapter(this, R.layout.list_view_item_searchable, availableSchools);
        allAdapter = new SearchableStudentAdapter(this, R.layout.list_view_item_searchable, schools);

        // The favorites view is the starting view only when at least one school is active; with
        // zero, the full list is shown.
        int saved = schoolManager.countActiveSchools();
        if (saved > 0) {
			 favoritesOnly = true;
			 toggleButton.setText(this.getResources().getString(R.string.toggle_all_schools));
             schoolList.setAdapter(favoriteAdapter);
             schoolManager.setSchoolListAdapter(favoriteAdapter);
        }
        else {
			 favoritesOnly = false;
			 toggleButton.setText(this.getResources().getString(R.string.toggle_favorite_schools));
             schoolList.setAdapter(allAdapter);
             schoolManager.setSchoolListAdapter(allAdapter);
        }

        // Called after each adapter change so the list height fits its current rows.
        AppUtils.fitListViewHeight(schoolList);

        toggleButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (favoritesOnly) {
					favoritesOnly = false;
					toggleButton.setText(getResources().getString(R.string.toggle_favorite_schools));
					schoolList.setAdapter(allAdapter);
					schoolManager.setSchoolListAdapter(allAdapter);
				}
				else {
					favoritesOnly = true;
					toggleButton.setText(getResources().getString(R.string.toggle_all_schools));
					schoolList.setAdapter(favoriteAdapter);
					schoolManager.setSchoolListAdapter(favoriteAdapter);
				}

				schoolList.setTextFilterEnabled(true);
		        AppUtils.fitListViewHeight(schoolList);
			}
		});

        clearButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0) {
				// Does nothing when the search field is already empty.
				if (searchField.getText().toString().length() <= 0) return;

				// Setting the text fires searchWatcher, which sets favoritesOnly to false and
				// hides the toggle. The branch below therefore sees false and shows the toggle
				// again for the all-schools list.
				searchField.setText("");
				searchField.clearFocus();

				/* Hide the keyboard */
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				toggleButton.setVisibility(View.VISIBLE);
				if (favoritesOnly) {
					toggleButton.setText(getResources().getString(R.string.toggle_all_schools));
					schoolList.setAdapter(favoriteAdapter);
					schoolManager.setSchoolListAdapter(favoriteAdapter);
				}
				else {
					toggleButton.setText(getResources().getString(R.string.toggle_favorite_schools));
					schoolList.setAdapter(allAdapter);
					schoolManager.setSchoolListAdapter(allAdapter);
				}

		        // An empty filter restores every row of the current adapter before the list is
		        // redrawn.
		        schoolManager.getSchoolListAdapter().getFilter().filter("");
		        schoolManager.getSchoolListAdapter().refresh();
		        schoolList.invalidate();
		        schoolList.invalidateViews();
		        schoolManager.getSchoolListAdapter().notifyDataSetChanged();
		        schoolManager.getSchoolListAdapter().notifyDataSetInvalidated();

		        AppUtils.fitListViewHeight(schoolList);
			}

		});
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaches the search watcher added in onCreate.
		this.searchField.removeTextChangedListener(searchWatcher);
	}

	@Override
    public void onItemClick(AdapterView parent, final View row, int position, long id)
    {
        // Tap positions index the rows the adapter currently shows: the full list when the search
        // text is blank, otherwise the adapter's filtered visibleItems. For example, if a search
        // leaves two schools, position 1 picks the second of those two.
        List<ProviderInfo> shownSchools;
        if (favoritesOnly)
        {
            if (searchField.getText().toString().trim().length() <= 0)
                shownSchools = availableSchools;
            else
                shownSchools = favoriteAdapter.visibleItems;
        }
        else
        {
            if (searchField.getText().toString().trim().length() <= 0)
                shownSchools = schools;
            else
                shownSchools = allAdapter.visibleItems;
        }

        // Checked before any state changes, so a second tap during a pending selection is dropped.
        if(busy) return;
        busy = true;

        selectedSchool = shownSchools.get(position);

        schoolManager.selectedSchool = selectedSchool;
	    int title, message;
	    // A phone value of "Unavailable", in any case, stops the selection with an alert, and busy
	    // is reset so another school can be picked.
	    if(schoolManager.selectedSchool.getPhone().equalsIgnoreCase("Unavailable")) {
            title = R.string.alert_disabled_school;
            message = R.string.msg_disabled_school;

            AppUtils.showResourceAlert(this, message, title, 0);
            busy = false;
            return;
	    }

	    // Any other phone value longer than three characters also stops here, with a different
	    // alert.
	    if(selectedSchool.getPhone().length() > 3) {
	        title = R.string.alert_unusable_school;
	        message = R.string.msg_unusable_school;

	        AppUtils.showResourceAlert(this, message, title, 0);
	        busy = false;
	        return;
	    }

        // A count of 0 or 9 takes the fetch path; any other count goes straight to LoginActivity
        // below.
        if(selectedSchool.getCount() == 0 || selectedSchool.getCount() == 9) {
	        setSupportProgressBarIndeterminateVisibility(true);

	        final ProgressBar progressBar = row.findViewById(R.id.spinner);
	        progressBar.setVisibility(View.VISIBLE);

	        // Created on the UI thread, so the runnable posted below runs there and can touch the
	        // views.
	        final Handler handler = new Handler();
	        Thread thread = new Thread()
	        {
	            public void run()
	            {
	                // The stock template is filled with four values of the selected school and
	                // sent to fetchJson, and the reply is stored both here and on the data
	                // manager. Any exception leaves schoolData null.
	                JSONObject localData = AppUtils.loadStockJson(getApplicationContext(), "jsonStockNewStudent");

	                try
	                {
	                    localData.put("logoSchool", selectedSchool.getLogoName());
                        localData.put("logoName", selectedSchool.getCode());
                        localData.put("userName", selectedSchool.getHours());
	                    localData.put("fetchURL", selectedSchool.getAddress());
	                    schoolData = AppUtils.fetchJson(getApplicationContext(), localData);

	                    schoolManager.studentJson = schoolData;
	                }
	                catch (Exception e)
	                {
						e.printStackTrace();
						schoolData = null;
					}

	                handler.post(new Runnable()
	                {
	                    public void run()
	                    {
	                        setSupportProgressBarIndeterminateVisibility(false);
	                        progressBar.setVisibility(View.GONE);

	                        // On success busy stays true until onResume; on failure it is cleared
	                        // here so the list accepts taps again, with no alert shown.
	                        if(schoolData != null)
	                        {
	                            Intent intent = new Intent(getApplicationContext(), MultipurposeActivity.class);
	                            intent.putExtra("scode", selectedSchool.getLogoName());
	                            startActivityForResult(intent, 100);
	                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	                        }
	                        else {
                                busy = false;
	                        }
	                    }
	                });
	            }
	        };
	        thread.start();
        }
	    else {
	    	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("scode", selectedSchool.getLogoName());
	        intent.putExtra("fcode", 0);

	    	// Uses the same request code 100 as the fetch path, so returning from login also
	    	// finishes this list.
	    	startActivityForResult(intent, 100);
	        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	    }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The action bar up arrow closes the list with the same slide animation as Back.
        if (id == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause()
	{
		super.onPause();
        // While paused, allAdapter, savedAdapter if set, and the activity are marked busy;
        // onResume clears the same flags and hides the title progress indicator.
        this.allAdapter.busy = true;
        if (this.savedAdapter != null) this.savedAdapter.busy = true;
		busy = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setSupportProgressBarIndeterminateVisibility(false);
        this.allAdapter.busy = false;
        if (this.savedAdapter != null) this.savedAdapter.busy = false;
		busy = false;
	}

    private TextWatcher searchWatcher = new TextWatcher()
    {

        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Before any edit the view is forced to all schools and the toggle is hidden, so a
            // search always runs over the full list.
            toggleButton.setVisibility(View.INVISIBLE);

            favoritesOnly = false;
            toggleButton.setText(getResources().getString(R.string.toggle_favorite_schools));
            schoolList.setAdapter(allAdapter);
            schoolManager.setSchoolListAdapter(allAdapter);
            AppUtils.fitListViewHeight(schoolList);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Filters the manager's adapter, which beforeTextChanged has just set to allAdapter.
            schoolManager.getSchoolListAdapter().getFilter().filter(s);
            AppUtils.fitListViewHeight(schoolList);
        }
    };
}
