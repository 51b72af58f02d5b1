/*
 * Handles the date picked in a date-only picker. It stores the date under "Value" in the owner's
 * JSON object as yyyy-MM-dd, shows a US-style date in the owner's text view, and makes the icon a
 * visible clear button; every view, icon and listener comes from the owning
 * DatePickerClickListener.
 */
package com.dalmero.parentupp.app;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
	DatePickerClickListener outerDateClickListener;
	
	// constructor
	DateSetListener(DatePickerClickListener outer){
		this.outerDateClickListener = outer;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		
		// text format
		Locale l = Locale.US;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", l);
		SimpleDateFormat sdfl = new SimpleDateFormat("MMM d, yyyy", l);
		
		// prepare string for parsing
		int tmpMonth = monthOfYear + 1;
		// monthOfYear is zero based, so month index 0 and day 5 give "-1-5" here; numeric parsing
		// accepts single digits, and formatting pads them back to "01" and "05".
		String tmpDate = year + "-" + tmpMonth + "-" + dayOfMonth;
		
		// parse date
		try{
			Date d = sdf.parse(tmpDate);
			
			// put data into json
			outerDateClickListener.dataObject.putOpt("Value", sdf.format(d));
			
			// set text view text
			String sdfDate = sdfl.format(d);
			outerDateClickListener.valueView.setText(sdfDate);
			
			// set the icon
			outerDateClickListener.iconView.setVisibility(View.VISIBLE);
			outerDateClickListener.iconView.setImageDrawable(outerDateClickListener.filledIcon);
		
			// clickable
			outerDateClickListener.iconView.setClickable(true);
			outerDateClickListener.iconView.setOnClickListener(outerDateClickListener.clearListener);
			
		} catch(Exception err){
			// If parsing fails, the shown text is blanked and the empty icon set, while "Value"
			// keeps its earlier content.
			outerDateClickListener.valueView.setText("");
			outerDateClickListener.iconView.setImageDrawable(outerDateClickListener.emptyIcon);
			err.printStackTrace();
		}
		
	}

}
