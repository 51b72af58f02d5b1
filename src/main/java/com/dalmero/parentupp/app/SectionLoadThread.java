/*
 * Fetches a JSON reply for the stored request off the calling thread, then posts a
 * SectionAppendRunnable through the handler so the progress bar, row copying and refresh run on
 * the handler's thread. That runnable reads these fields and writes rows from insertBase plus
 * appendStart onward.
 */
package com.dalmero.parentupp.app;

import app.core.AppUtils;

import android.os.Handler;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

class SectionLoadThread extends Thread{
	Handler handler;
	FormBuilder formBuilder;
	ProgressBar progressBar;
	JSONObject dataObject;
	int appendStart;
	JSONArray targetArray;
	int insertBase;
	JSONObject extraJson;
	
	SectionLoadThread(FormBuilder formBuilder, JSONObject req,  Handler handler, ProgressBar progressBar, int appendStart, JSONArray targetArray, int insertPosition, JSONObject extraJson){
		this.formBuilder = formBuilder;
		this.dataObject = req;
		this.handler = handler;
		this.progressBar = progressBar;
		this.appendStart = appendStart;
		this.targetArray = targetArray;
		this.insertBase = insertPosition;
		this.extraJson = extraJson;
	}
	
	@Override
	public void run(){
		// A null reply still gets posted; the runnable then copies no rows but hides the progress
		// bar and refreshes.
		JSONObject response = AppUtils.fetchJson(formBuilder.activity, dataObject);
		// post update to ui thread
		handler.post(new SectionAppendRunnable(this, response));
	}
}
