package com.eldevan.genesis.app.activity.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eldevan.genesis.app.R;

/**
 * Hosts AddressBookImportFragment in its ONBOARDING mode and owns the progress bar that the
 * fragment hides once the lookup completes.
 */
public class AddressBookImport extends SherlockFragmentActivity {
	/**
	 * Static so the fragment can reach it through hideProgressBar without a reference to the
	 * activity. It holds the view from the most recently created instance until that one is destroyed.
	 */
	private static View progressBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		setContentView(R.layout.addressbook_list);
		progressBarView = findViewById(R.id.progress_bar);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
        		AddressBookImportFragment.newInstance(AddressBookImportFragment.Source.ONBOARDING)).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressBarView == findViewById(R.id.progress_bar)) {
			progressBarView = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	    if (getResources().getConfiguration().orientation ==
	            Configuration.ORIENTATION_LANDSCAPE) {
	    	getSupportActionBar().setIcon(R.drawable.hoot_logo_black);
	    }
	}
	
	/**
	 * Switch to the camera screen.
	 */
	public void doneWithActivity(View v) {
		Intent i = new Intent(this, HootController.class);
		i.putExtra(HootController.INTENDED_FRAGMENT_TAG, "CAMERA");
		finish();
		startActivity(i);
		// Must come right after startActivity so it applies to this transition.
		overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
	}

	
    /**
     * Does nothing until onCreate has set the view.
     */
    public static void hideProgressBar() {
    	if(progressBarView != null) {
    		progressBarView.setVisibility(View.GONE);
    	}
    }
}
