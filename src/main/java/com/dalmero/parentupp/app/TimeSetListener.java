package com.dalmero.parentupp.app;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Replaces only the hour and minute of the stored date-time and keeps its date.
 */
class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
	DatePickerClickListener outerDateClickListener;
	
	// constructor
	TimeSetListener(DatePickerClickListener outer){
		this.outerDateClickListener = outer;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		// text format
		Locale l = Locale.US;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", l);
		SimpleDateFormat sdfl = new SimpleDateFormat("MMM d, yyyy  hh:mm a", l);
		
		// get calendar with current date time
		Calendar cal = Calendar.getInstance();
		try{
			// get the restored field date
			cal.setTime(sdf.parse(outerDateClickListener.dataObject.optString("Value", "0000-00-00 00:00")));
			
			// prepare string for parsing
			String tmpDate  = cal.get(Calendar.YEAR) + "-";
			// add one to month (zero based)
			tmpDate += (cal.get(Calendar.MONTH) + 1) + "-";
			// add day
			tmpDate += cal.get(Calendar.DATE) + " ";
			// hour and minute
			tmpDate += hourOfDay + ":" + minute;
			
			// parse date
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
			outerDateClickListener.valueView.setText("");
			outerDateClickListener.iconView.setImageDrawable(outerDateClickListener.emptyIcon);
			err.printStackTrace();
		}
		
	}

}
