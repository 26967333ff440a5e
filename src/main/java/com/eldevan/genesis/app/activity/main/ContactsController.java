/*
 * Hosts a three-page contacts screen in which the ViewPager and the action bar tabs stay in step.
 * Selecting a tab moves the pager, and swiping the pager selects the matching tab through the
 * page-change listener. The pages are the who-added-you list, the address-book import and the
 * username search, at indices 0, 1 and 2; TabEnum, the adapter and the tab order must all agree on
 * these. An Intent extra under INTENDED_FRAGMENT_TAG picks the starting page, both in onCreate and
 * in onNewIntent for an already running activity. The progress-wheel menu item lives in public
 * static fields that hideMenuProgressBar clears.
 */
package com.eldevan.genesis.app.activity.main;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;

import java.util.Locale;

public class ContactsController extends SherlockFragmentActivity {
	
	/**
	 * Extra key read by findIntendedTab; its value must exactly equal one of the three names
	 * below, and any other value or a missing extra leaves the page unchanged.
	 */
	public static final String INTENDED_FRAGMENT_TAG = "com.eldevan.genesis.app.activity.main.ContactsController.INTENDED_FRAGMENT";	
	public static final String INTENDED_FRAGMENT_ADDED_YOU = "ADDED_YOU";
	public static final String INTENDED_FRAGMENT_PHONE = "PHONE";
	public static final String INTENDED_FRAGMENT_SEARCH = "SEARCH";	
	
	private ViewPager mPager;
	private ActionBar mActionBar;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is first created, so readers must check
	 * for null as hideMenuProgressBar does.
	 */
	public static MenuItem mMenuItem;
	/**
	 * Read by onTabSelected to decide whether the wheel needs hiding; this class only ever sets it
	 * to false.
	 */
	public static boolean mMenuItemIsVisible = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		// Window features must be requested before setContentView adds content, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		setContentView(R.layout.contacts_controller);
		
		mActionBar = getSupportActionBar();
		// Hide title, show logo.
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		// Show tabs.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
						
		// Show the action bar
		mActionBar.show();
		
		// Initialize the ViewPager and set an adapter
		mPager = (ViewPager) findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();
		
		// Make the actionbar aware of what page we're at (swipe updates actionbar tab position)
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()  {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Swiping to page 1 selects tab 1 here; the resulting onTabSelected then sets the
				// pager to the page it is already on.
				mActionBar.setSelectedNavigationItem(position);
			}
		};
		mPager.setOnPageChangeListener(pageChangeListener);
		
		// Associate the ViewPager with the Adapter that supplies the content
        ContactsPagerAdapter contactsPagerAdapter = new ContactsPagerAdapter(fm);
        mPager.setAdapter(contactsPagerAdapter);
        
        // Setup tab listener, hide keyboard as necessary
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Position 2 is the username search page, the only page whose keyboard is hidden
				// on leaving.
				if (tab.getPosition() == 2) {
					// Hide keyboard if we're leaving the "Search" screen
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} 
			}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition()); // Go to current tab's content
				// If the progress wheel is visible when the first tab is selected, hide it.
				if (tab.getPosition() == 0 && mMenuItemIsVisible) { 
					hideMenuProgressBar();
				}
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {		
			}
		};
		
        // Create & add tabs
		
        ActionBar.Tab leftTab = mActionBar.newTab()
                .setIcon(R.drawable.ic_action_contacts_black)
                .setText(R.string.who_added_you)
                .setTabListener(tabListener);
        // Passing true selects this tab as it is added, which runs onTabSelected and puts the
        // pager on page 0.
        mActionBar.addTab(leftTab, true);
        
        ActionBar.Tab centerLeftTab = mActionBar.newTab()
                .setIcon(R.drawable.ic_action_phone_black)
               	.setText(R.string.find_from_phone)
                .setTabListener(tabListener);
        mActionBar.addTab(centerLeftTab);
        
        ActionBar.Tab centerRightTab = mActionBar.newTab()
                .setIcon(R.drawable.ic_action_search_black)
                .setText(R.string.find_by_username)
                .setTabListener(tabListener);
        mActionBar.addTab(centerRightTab);
        
        mActionBar.setSplitBackgroundDrawable(null); // no bar separation
                		
		// If the default language is Arabic, force the layout to be RTL.
		maybeForceRTL();
		
		// Figure out if user requested something specific, and if so go to that tab.
		Optional<TabEnum>intendedTab = findIntendedTab(getIntent());
		// Runs after the tabs exist so the page-change listener can select the matching tab; for
		// example an extra of "PHONE" maps to PHONE and index 1.
		if (intendedTab.isPresent()) {
			mPager.setCurrentItem(intendedTab.get().getIndex());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Use the smaller logo if user is in landscape mode
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Only the landscape case sets an icon; in portrait the current icon is kept.
			mActionBar.setIcon(R.drawable.hoot_logo_black_smaller);
	    }		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.progress_wheel, menu);
		// Cached so hideMenuProgressBar can clear the item's action view later.
		mMenuItem = menu.findItem(R.id.action_progress_bar);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Called after finish so this slide animation replaces the default exit transition;
			// onBackPressed uses the same pair.
			overridePendingTransition(R.anim.slide_out_to_bottom, R.anim.slide_in_from_top);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_out_to_bottom, R.anim.slide_in_from_top);		
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Find intended tab, activate it.
		Optional<TabEnum>intendedTab = findIntendedTab(intent);
		if (intendedTab.isPresent()) {
			mPager.setCurrentItem(intendedTab.get().getIndex());
		}
		
	}	
	
	/**
	 * Returns absent for a null Intent, a missing extra or an unknown value; calling equals on the
	 * constants lets a null extra simply fail each test.
	 */
	private Optional<TabEnum> findIntendedTab(Intent intent) {
		if (intent != null) {
			String fragmentName = intent.getStringExtra(INTENDED_FRAGMENT_TAG);
			
			if (INTENDED_FRAGMENT_ADDED_YOU.equals(fragmentName)) {
				return Optional.of(TabEnum.ADDED_YOU);
			}
			if (INTENDED_FRAGMENT_PHONE.equals(fragmentName)) {
				return Optional.of(TabEnum.PHONE);
			}			
			if (INTENDED_FRAGMENT_SEARCH.equals(fragmentName)) {
				return Optional.of(TabEnum.SEARCH);
			}			
		}
		return Optional.absent();
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment yet for a
	 * position, so each page is normally built once.
	 */
	private class ContactsPagerAdapter extends FragmentPagerAdapter {
		
        final int PAGE_COUNT = 3;
 
        public ContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        // Returns total number of pages
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
 
        // Returns the fragment to display for a particular page
        @Override
        public Fragment getItem(int position) {
        	// Positions outside 0 to 2 fall through the switch and return null; getCount keeps the
        	// pager within that range.
        	Fragment result = null;
            switch(position) {
            case 0:
                result = new WhoAddedYouFragment();
                break;
            case 1:
                result = AddressBookImportFragment.newInstance(AddressBookImportFragment.Source.CONTACTS_CONTROLLER);
                break;
            case 2:
                result = new FindByUsernameFragment();
                break;
            }
            return result;
        }
	}
	
	public void hideMenuProgressBar() {
		mMenuItemIsVisible = false;
		// With no menu yet, only the flag is reset.
		if (mMenuItem != null) { mMenuItem.setActionView(null); }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void maybeForceRTL() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {			
			// Compares the language's English display name, so every Arabic locale matches
			// whatever its country, such as Arabic in Egypt or Saudi Arabia.
			if (Locale.getDefault().getDisplayLanguage(Locale.US).equals("Arabic")) {
				// Lay out the whole window right-to-left.
				getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			}
		}
	}
	
    /**
     * Each index is both the adapter position and the tab position.
     */
    private enum TabEnum {
    	ADDED_YOU(0),
    	PHONE(1),
    	SEARCH(2);

    	private final int index;
    	
    	TabEnum(int val) {
    		this.index = val;
    	}
    	
    	public int getIndex() {
    		return index;
    	}
    }

}
