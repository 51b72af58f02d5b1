package com.dalmero.parentupp.app;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on the UI thread and copies the rows of the response's second section into the target
 * array.
 */
class SectionAppendRunnable implements Runnable {
	SectionLoadThread outerAppendThread;
	JSONObject response;
	
	SectionAppendRunnable(SectionLoadThread sect, JSONObject response){
		this.outerAppendThread = sect;
		this.response = response;
	}
	
	@Override
	public void run() {
		
		// hide the progress bar
		outerAppendThread.progressBar.setVisibility(View.GONE);
		outerAppendThread.formBuilder.activity.setSupportProgressBarIndeterminateVisibility(false);
		
		// build forms
		JSONArray jsonArray = response == null ? null : response.optJSONArray("sections");
		int z = 0;
		// A failed fetch or a reply without a "sections" array adds no rows.
		if(jsonArray != null && jsonArray.length() >= 2){
			JSONObject sectionObject = jsonArray.optJSONObject(1);
			JSONArray childArray = null;
			if(sectionObject.optJSONArray("rows") != null){
				try {
					childArray = new JSONArray(sectionObject.optJSONArray("rows").toString());
				} catch (Exception childErr) {
					childErr.printStackTrace();
					childArray = null;
				}
				if(childArray != null && childArray.length() > 0){
					// offset advances only for rows actually copied
					int insertOffset = outerAppendThread.appendStart;
					while(z < childArray.length()){
						// is this the search container...only copy those that are not the search container
						if(!childArray.optJSONObject(z).optString("prototype", "").trim().equalsIgnoreCase("cellSearchView")){
							try {
								// add the children
								// put(index) overwrites the entry at that index instead of
								// inserting before it.
								outerAppendThread.targetArray.put(outerAppendThread.insertBase + insertOffset, new JSONObject(childArray.optJSONObject(z).toString()));
								insertOffset++;
							} catch (Exception exp) {
								exp.printStackTrace();
							}
							
						}
						z++;
					}
				}
			}
		
		}
		
		// refresh the sections
		outerAppendThread.formBuilder.refreshSections();

	}

}
