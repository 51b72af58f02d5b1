package com.dalmero.parentupp.app;

import app.core.BrandFragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ScreenSlidePagerActivity extends AppCompatActivity {

	/**
	 * The view pager that shows the intro slides.
	 */
	private ViewPager pager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter pagerAdapter;

	/**
	 * slideTexts and slideImages are paired by index, so slide i shows text i with image i. Both
	 * hold 8 entries, matching getCount.
	 */
	private String[] slideTexts = new String[] {
                "parentUpp is your single mobile connection to all QuickCampus enabled schools.",
				"Select the school of each child from the list of participating schools.",
                "If you still do not have an account with the school, register with your email address.",
				"If you have previously registered, login straight away.",
                "When adding a student, enter your child's student number. It is usually found in the Registration Form.",
                "Upon confirmation by the school, the status will become 'Active'.",
                "Once active, use the mobile features available for your children's schools, all in one app.",
                "Use parentUpp to view grades, check clearance status, receive notices, and many more...",
	};

	private int[] slideImages = new int[] { R.drawable.ps_001, R.drawable.ps_003, R.drawable.ps_005, R.drawable.ps_007, R.drawable.ps_009, R.drawable.ps_011, R.drawable.ps_013, R.drawable.ps_014 };

	@Override
	public void onBackPressed() {
		if (pager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the system to handle the
			// Back button. This calls finish() on this activity and pops the back stack.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The style is applied before super.onCreate so it takes effect before the layout
		// inflates.
		this.getTheme().applyStyle(R.style.StyleAppParentUpp, false);
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.content_app_intro);

        // Instantiate a ViewPager and a PagerAdapter.
		pager = this.findViewById(R.id.pager);
		pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_intro, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id)
		{
			// "Previous" jumps straight back to the first slide, while "Next" closes the intro
			// entirely rather than advancing one page.
			case R.id.introPrevious:
				pager.setCurrentItem(0);
				return true;
			case R.id.introNext:
				finish();
				return true;
			default:
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A simple pager adapter that represents the intro slides as BrandFragment objects, in
	 * sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			BrandFragment fragment = new BrandFragment();
	        // The pager only asks for positions 0 to getCount() - 1, which is 0 to 7, so both
	        // lookups stay inside the arrays.
	        if (i <= 8)
	        {
	            // The image is decoded every time a page is built. FragmentStatePagerAdapter can
	            // drop off-screen pages and rebuild them later, so the decode repeats.
	            fragment.setLogo(BitmapFactory.decodeResource(getApplicationContext().getResources(), slideImages[i]));
	            fragment.setTitle(slideTexts[i]);
	        }
	        return fragment;
		}

		@Override
		public int getCount() {
			// This must equal the length of both arrays; raising it without adding entries sends
			// out-of-range positions to getItem.
			return 8;
		}
	}
}
