/*
 * Single-choice list screen driven by the shared AppDataManager state. It builds rows from
 * reportJson "selections" when no shared list exists, lets the user tap a row, filter with a
 * search field, or type a new value, and writes selectedIndex, Value and addNewValue back into
 * reportJson before finishing. The list view and adapter are published through the shared state so
 * other code can reach them, and onDestroy withdraws them only if this screen still owns them.
 */
package com.dalmero.parentupp.app;

import app.core.ProviderRow;
import app.core.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SelectSublistActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	AppDataManager state;
	ListView listView;
	EditText searchField;
	Button submitButton;
	CheckableItemAdapter adapter;
	List items;
	/**
	 * Row picked by the last tap, taken from the filtered or full list depending on the search
	 * text.
	 */
	ProviderRow selectedItem = null;
	EditText addNewField;
	ImageView addNewIconLeft;
	ImageView addNewCheckIcon;
	RelativeLayout addNewContainer;
	RelativeLayout addNewCheckContainer;
	KeyListener savedKeyListener;
	/**
	 * Guards onItemClick against reentry, and is mirrored into the adapter's busy flag while the
	 * screen is paused.
	 */
	Boolean clickInProgress = false;
	/**
	 * -1 means no list row is selected, which is also how the typed new value counts as the
	 * selection.
	 */
	int selectedIndex = -1;
	int canAddNew = -1;
	String addNewValue = "";
	Boolean readOnly = false;
	/**
	 * Trimmed length of the search text last seen; a shorter text means a deletion and resets the
	 * whole search.
	 */
	int lastTextLength = 0;
	/**
	 * Set while the search field is cleared by code so the search watcher does not start another
	 * reset.
	 */
	Boolean suppressFilter = false;
	
	/**
	 * Starts from the shared list; when that list exists, onCreate reads none of the reportJson
	 * flags, so selectedIndex stays -1, canAddNew -1, addNewValue empty, and the add-new row is
	 * hidden.
	 */
	public SelectSublistActivity(){
		state = AppDataManager.getInstance();
		items = state.availableList;
	}

	// ===========================================
	// activity result
	// ===========================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 100 closes this screen as well once the launched screen returns.
		if(requestCode==100){
			finish();
		}
        super.onActivityResult(requestCode, resultCode, intent);
	}

	// ===========================================
	// on back pressed
	// ===========================================
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);	
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// get the app theme
		getTheme().applyStyle(R.style.AppTheme, false);
		super.onCreate(savedInstanceState);
		
		// With no reportJson there is nothing to edit, so the screen closes; the else branch keeps
		// the views unset, which onDestroy allows for.
		if(state.reportJson == null){
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		} else {
			// establish items
			if(state.availableList == null){
				List selectionItems = new ArrayList();
				JSONArray selectionsArray = state.reportJson.optJSONArray("selections");
				selectedIndex = state.reportJson.optInt("selectedIndex", -1);
				canAddNew = state.reportJson.optInt("canAddSelect", -1);
				addNewValue = state.reportJson.optString("addNewValue", "");
				int readOnlyValue = state.reportJson.optInt("ReadOnly", -1);
				// Only ReadOnly values of 1 or more count; this disables typing a new value but
				// leaves the list clickable.
				if(readOnlyValue >= 1){
					readOnly = true;
				}
				if(selectionsArray != null){
					int i = 0;
					while(i < selectionsArray.length()){
						try{
							// Each entry's text becomes a row built with its index i; only the row
							// at selectedIndex gets true as its third argument.
							String itemValue = selectionsArray.get(i).toString();
							if(selectedIndex == i){
								selectionItems.add(new ProviderRow(itemValue, false, true , i));
							} else {
								selectionItems.add(new ProviderRow(itemValue, false, false, i));
							}
						} catch (Exception err){}
						i++;
					}
					items = selectionItems;
				}
			}
			
			// build the layout
			setContentView(R.layout.select_sublist_view);
			
			// status bar and action bar colors
			if(getSupportActionBar()!= null){
				getSupportActionBar().setTitle(getResources().getString(R.string.select_subtitle_name));
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 149, 0)));
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			
			// get the list view
			listView = (ListView)findViewById(R.id.select_sublist_list);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(this);
			// Published so other code sharing the state can reach this list.
			state.menuListView = listView;
			
			// get the submit button
			submitButton = (Button)findViewById(R.id.select_sublist_submit);
			
			// get the search field
			searchField = (EditText)findViewById(R.id.select_sublist_search_edit);
			searchField.addTextChangedListener(searchWatcher);
			
			// get add new objects
			addNewContainer = (RelativeLayout)findViewById(R.id.select_sublist_add_container);
			addNewIconLeft = (ImageView)findViewById(R.id.select_sublist_add_icon);
			addNewField = (EditText)findViewById(R.id.select_sublist_add_edit);
			addNewCheckIcon = (ImageView)findViewById(R.id.select_sublist_check_icon);
			addNewCheckContainer = (RelativeLayout)findViewById(R.id.select_sublist_add_check_container);
			
			// readonly
			if(readOnly){
				addNewField.setEnabled(false);
			} else {
				addNewField.setEnabled(true);
			}
			
			// visible hidden	
			if(addNewValue.trim().length() > 0){
				addNewContainer.setVisibility(View.VISIBLE);
				addNewField.setVisibility(View.VISIBLE);
				addNewCheckIcon.setVisibility(View.VISIBLE);
				addNewCheckContainer.setVisibility(View.VISIBLE);
				// Prefilled before the text watcher below is attached, so this does not count as
				// the user choosing the new value.
				addNewField.setText(addNewValue);
				if(selectedIndex == -1){
					// new value is selected
					addNewCheckIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(android.R.drawable.checkbox_on_background));
				} else {
					// new value is not selected
					addNewCheckIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(android.R.drawable.checkbox_off_background));
				}
			} else if(canAddNew == 1){
				addNewContainer.setVisibility(View.VISIBLE);
				addNewField.setVisibility(View.VISIBLE);
				addNewCheckIcon.setVisibility(View.VISIBLE);
				addNewCheckContainer.setVisibility(View.VISIBLE);
			} else {
				addNewContainer.setVisibility(View.GONE);
				addNewField.setVisibility(View.GONE);
				addNewCheckIcon.setVisibility(View.GONE);
				addNewCheckContainer.setVisibility(View.GONE);
			}
			
			// add behaviors if necessary
			if(canAddNew == 1 || addNewValue.trim().length() > 0){
				// establish key listener
				if(savedKeyListener != null){
					addNewField.setKeyListener(savedKeyListener);
				}
				// listen for text changes
				addNewField.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s) {
						// Any edit makes the typed text the selection: it is saved as addNewValue,
						// selectedIndex drops to -1, the box is checked, and every row's mark is
						// cleared in both the full and the filtered list.
						try{
							state.reportJson.putOpt("addNewValue", s.toString());
							addNewValue = s.toString();
							selectedIndex = -1;
							addNewCheckIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(android.R.drawable.checkbox_on_background));
							for (int i = 0; i < items.size(); i++){
								((ProviderRow)(items.get(i))).setVisible(false);
							}
							for (int i = 0; i < adapter.items.size(); i++){
								adapter.items.get(i).setVisible(false);
							}
							if(adapter != null){
								adapter.notifyDataSetChanged();
							}
							

						} catch (Exception err){
							err.printStackTrace();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// A trailing newline acts as submit: for text "Swim\n" the trimmed "Swim"
						// becomes both Value and addNewValue with selectedIndex -1, the keyboard
						// is hidden and the screen closes; blank text is ignored.
						if(s.length() > 0 && s.subSequence(s.length()-1, s.length()).toString().equalsIgnoreCase("\n")){
							if(addNewField.getText().toString().trim().length() > 0){
								selectedIndex = -1;
								addNewValue = addNewField.getText().toString().trim();
								try{
									state.reportJson.putOpt("addNewValue", addNewValue);
									state.reportJson.putOpt("Value", addNewValue);
									state.reportJson.putOpt("selectedIndex", selectedIndex);
								} catch (Exception err){
									err.printStackTrace();
								}
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
								finish();
								overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
							}
						}
					}
					
				});
				addNewField.setOnFocusChangeListener(new View.OnFocusChangeListener(){

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						TextView tv = (TextView)v;
						// Focus turns the field's text to the primary color and back to black when
						// focus leaves.
						if(hasFocus){
							tv.setTextColor(getApplicationContext().getResources().getColor(R.color.colorPrimary));
						} else {
							tv.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
						}
						
					}});
			}
			
			// create the adapter
			adapter = new CheckableItemAdapter(this, R.layout.provider_row_list, items);
			listView.setAdapter(adapter);
			// Shared so the search watcher and the submit button work on this same adapter.
			state.contentAdapter = adapter;
			
			// establish the height of the list
			AppUtils.fitListViewHeight(listView);

			// submit listener
			submitButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Acts as a reset rather than a send: it runs when search text remains or the
					// adapter's row count differs from state.pendingList, clearing the search,
					// hiding the keyboard, refreshing the adapter and refitting the list height.
					if(searchField.getText().toString().length() > 0 || state.contentAdapter.items.size() != state.pendingList.size()){
						suppressFilter = true;
						// filtered list -- reset the list
						searchField.setText("");
						searchField.clearFocus();
						// hide the keyboard
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);	
						// update the adapter and height
						state.contentAdapter.refresh();
						state.contentAdapter.notifyDataSetChanged();
						AppUtils.fitListViewHeight(listView);
					}
					// Cleared on every path so the next typed search is watched again from zero
					// length.
					suppressFilter = false;
					lastTextLength = 0;
				}});
			
		}
		
	}
	
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// the search field is not set when the activity finished early in onCreate
    	if(searchField != null){
    		searchField.removeTextChangedListener(searchWatcher);
    	}
    	// the shared state lets go of this screen's list, unless a newer screen holds it
    	if(state.menuListView == listView){
    		state.menuListView = null;
    		state.contentAdapter = null;
    	}
    }
    
	@Override
	public void onItemClick(AdapterView arg0, View row, int position,long arg3) {
		
		// While a search is active, tap positions index the filtered adapter rows, not the full
		// list.
		List workingData = items;
		String compareText = searchField.getText().toString().trim();
		if(compareText.length() > 0){
			workingData = adapter.items;
		}
		// get the object from array for position
		selectedItem = (ProviderRow)(workingData.get(position));
		// A tap that arrives while another is handled, or while paused, is dropped.
		if(clickInProgress){
			return;
		}
		clickInProgress = true;
		
		// mark only the matching row as selected
		int i = 0;
		// Rows are matched by their stored position, not list index, so the right one is marked in
		// a filtered list too.
		while (i < adapter.items.size()){
			
			if(selectedItem.getPosition() != adapter.items.get(i).getPosition()){
				adapter.items.get(i).setVisible(false);
			} else {
				adapter.items.get(i).setVisible(true);
			}
			
			// increment counter
			i++;
		}

		// make the selection visible
		selectedItem.setVisible(true);
		int selectedPosition = selectedItem.getPosition();
		try{
			// Clearing addNewValue makes the list row, not any typed value, the saved choice.
			state.reportJson.putOpt("selectedIndex", selectedPosition);
			state.reportJson.putOpt("Value", selectedItem.getName());
			state.reportJson.putOpt("addNewValue", "");
			
		} catch (Exception err){}
		clickInProgress = false;
		// Lets the navigation panel redraw with the new value.
		if(state.navigationPanel != null){
			state.navigationPanel.notifyDataSetInvalidated();
			state.navigationPanel.notifyDataSetChanged();
		}
		
		// finish the activity
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);	

	}

	// ===========================================
	// option selected
	// ===========================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow leaves with the same animation as back, which differs from the one used
		// after a choice.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);	
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sets the adapter's busy flag while paused; onResume clears it. onPause assumes onCreate
		// built the adapter.
		clickInProgress = true;
		// Blocks taps through the adapter while paused; onResume clears it again.
		adapter.busy = clickInProgress;
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		clickInProgress = false;
		adapter.busy = clickInProgress;
	}
	
	// ===========================================
	// search watcher
	// ===========================================
	private TextWatcher searchWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			if(!suppressFilter){
				// Typing "socc" records 4; deleting to "soc" gives 3, which is less, so the submit
				// button resets the search to the full list.
				if(s.toString().trim().length() < lastTextLength){
					suppressFilter = true;
					lastTextLength = 0;
					submitButton.callOnClick();
				} else {
					lastTextLength = s.toString().trim().length();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// execute the search function
			state.contentAdapter.getFilter().filter(s);
			AppUtils.fitListViewHeight(listView);
		}
		
	};


}
