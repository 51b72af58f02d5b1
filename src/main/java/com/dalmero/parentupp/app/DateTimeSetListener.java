/*
 * Handles the date step of a date-and-time pick. The chosen date is joined with the hour and
 * minute captured when the picker opened, stored under "Value" as yyyy-MM-dd HH:mm and shown in
 * 12-hour US form, and only then is the time dialog opened. The owning DatePickerClickListener
 * supplies the JSON object, views, icons and clear listener this changes.
 */
package com.dalmero.parentupp.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DateTimeSetListener implements DatePickerDialog.OnDateSetListener {
	DatePickerClickListener outerDateClickListener;
	/**
	 * Taken from the existing value, or from the current time, when the picker opened; they stand
	 * in until the time dialog sets new ones.
	 */
	int hour = 0; int minute = 0;
	TimePickerDialog tpd;
	
	// constructor
	DateTimeSetListener(DatePickerClickListener outer, int hour, int minute, TimePickerDialog tpd){
		this.outerDateClickListener = outer;
		this.hour = hour;
		this.minute = minute;
		this.tpd = tpd;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		
		// text format
		Locale l = Locale.US;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", l);
		SimpleDateFormat sdfl = new SimpleDateFormat("MMM d, yyyy  hh:mm a", l);
		
		// prepare string for parsing
		String tmpDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + hour + ":" + minute;
		
		// parse date
		try{
			// The time dialog is shown last because its listener re-reads the date just written to
			// "Value" and swaps in only the new hour and minute.
			Date d = sdf.parse(tmpDate);
			
			// put data into json
			outerDateClickListener.dataObject.putOpt("Value", sdf.format(d));
			
			// set text view text to text field
			String sdfDate = sdfl.format(d);
			outerDateClickListener.valueView.setText(sdfDate);
			
			// set the icon
			outerDateClickListener.iconView.setVisibility(View.VISIBLE);
			outerDateClickListener.iconView.setImageDrawable(outerDateClickListener.filledIcon);
		
			// clickable
			outerDateClickListener.iconView.setClickable(true);
			outerDateClickListener.iconView.setOnClickListener(outerDateClickListener.clearListener);
			
			//launch the time picker
			tpd.show();
			
		} catch(Exception err){
			outerDateClickListener.valueView.setText("");
			outerDateClickListener.iconView.setImageDrawable(outerDateClickListener.emptyIcon);
			err.printStackTrace();
		}
		
	}

};
