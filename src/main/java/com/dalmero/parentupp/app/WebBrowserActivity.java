/*
 * Shows a fixed page in a WebView, chosen by the integer "functionCode" intent extra. Codes 2, 3
 * and 4 each set an action bar title and a page from the app's bundled assets, then style the bar
 * and load the page. Code 1 records the "urlAddress" extra and closes at once; any other code,
 * including a missing extra, closes without showing anything.
 */
package com.dalmero.parentupp.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class WebBrowserActivity extends AppCompatActivity {

	/**
	 * -1 is the value used when the intent has no code.
	 */
	int functionCode = -1;
	String url = "";
	
	// ===========================================
	// on back pressed
	// ===========================================
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);	
    }
    
	// ===========================================
	// oncreate
	// ===========================================
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		// get the app theme
		getTheme().applyStyle(R.style.AppTheme, false);
		super.onCreate(savedInstanceState);
		
		// setting main layout view
		setContentView(R.layout.webview_view);
		
		// evaluate extras
		Intent i = getIntent();
		functionCode = i.getIntExtra("functionCode", -1);
		switch (functionCode){
		case 1:
			
			// help 
			getSupportActionBar().setTitle(getResources().getString(R.string.help_action_name));
			String urlAddress = i.getStringExtra("urlAddress");
			url = urlAddress;
			// Returns before the bar styling and loading below, so this screen closes without
			// showing the recorded address.
			finish();
			return;
			
		case 2:
			
			// about
			getSupportActionBar().setTitle(getResources().getString(R.string.drawer_action_about));
			url = "file:///android_asset/parentUppAbout.html";
			break;
			
		case 3:
			
			// tos
			getSupportActionBar().setTitle(getResources().getString(R.string.drawer_action_tos));
			url = "file:///android_asset/parentUppTermsOfService.html";
			break;
			
		case 4:
			
			// privacy
			getSupportActionBar().setTitle(getResources().getString(R.string.drawer_action_privacy));
			url = "file:///android_asset/parentUppPrivacy.html";
			break;
			
		// Codes outside 1 to 4 reach here, as does a missing extra read as -1.
		default:
			// unknown
			finish();
			return;
		}
		
		// status bar and action bar colors
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 149, 0)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// web view
		WebView web = (WebView)findViewById(R.id.webview_view);
		// Loads the page chosen above from the app's bundled assets folder.
		web.loadUrl(url);

		
	}
	
}
