package com.dalmero.parentupp.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Opens the picker matching the field's "dataMode" (Date by default), seeded from the stored Value
 * or from now.
 */
class DatePickerClickListener implements View.OnClickListener{
	
	Context context;
	FormBuilder formBuilder;
	JSONObject dataObject;
	TextView valueView;
	ImageView iconView;
	Drawable filledIcon;
	Drawable emptyIcon;
	View.OnClickListener clearListener;
	
	DatePickerClickListener(FormBuilder fb, JSONObject jo, Context context, TextView picker, ImageView iconView, Drawable iconFilled, View.OnClickListener clearListener, Drawable iconEmpty){
		this.formBuilder = fb;
		this.dataObject = jo;
		this.context = context;
		this.valueView = picker;
		this.iconView = iconView;
		this.filledIcon = iconFilled;
		this.clearListener = clearListener;
		this.emptyIcon = iconEmpty;
	}
	
	// click me
	@Override
	public void onClick(View arg0) {
		
		// initialize
		String dataMode = dataObject.optString("dataMode", "Date");
		String data = dataObject.optString("Value", "");
		Calendar instance = null;
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		
		// evaluate
		if(dataMode.trim().equalsIgnoreCase("Date")){
			instance = Calendar.getInstance();
			
			// is there an existing date?
			if(data.trim().length() > 0){
				// get a date format to parse the existing value
				Locale l = Locale.US;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", l);
				// parse the item
				try {
					Date d = sdf.parse(data);
					// set the date
					instance.setTime(d);

				} catch (Exception e) {e.printStackTrace();}
			}
			
			// get year, month day
			year = instance.get(Calendar.YEAR);
			month = instance.get(Calendar.MONTH); // zero based
			day = instance.get(Calendar.DATE);
			
			// create the date picker dialog
			DatePickerDialog dpd = new DatePickerDialog(context, new DateSetListener(this), year, month, day);
			// show the date picker dialog
			dpd.show();
		}
		
		if(dataMode.trim().equalsIgnoreCase("DateTime")){
			instance = Calendar.getInstance();
			
			// is there an existing date?
			if(data.trim().length() > 0){
				// get a date format to parse the existing value
				Locale l = Locale.US;
				// DateTime values must match "yyyy-MM-dd HH:mm"; a date-only value fails to parse
				// and falls back to now.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", l);
				// parse the item
				try {
					Date d = sdf.parse(data);
					// set the date
					instance.setTime(d);

				} catch (Exception e) {e.printStackTrace();}
			}
			
			// get year, month day
			year = instance.get(Calendar.YEAR);
			month = instance.get(Calendar.MONTH); // zero based
			day = instance.get(Calendar.DATE);
			hour = instance.get(Calendar.HOUR_OF_DAY); // and time
			minute = instance.get(Calendar.MINUTE);
			
			// create the time picker dialog
			TimePickerDialog tpd = new TimePickerDialog(context, new TimeSetListener(this), hour, minute, false);
			
			// create date picker dialog
			DateTimeSetListener dts = new DateTimeSetListener(this, hour, minute, tpd);
			DatePickerDialog dpd = new DatePickerDialog(context, dts, year, month, day);
			// show the date picker dialog
			dpd.show();
		}
		
		if(dataMode.trim().equalsIgnoreCase("Time")){
			

		}
		
		if(dataMode.trim().equalsIgnoreCase("CountDown")){


		}
		
		
		
	}

}
