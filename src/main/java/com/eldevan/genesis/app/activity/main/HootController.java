/*
 * Main screen: a three-page pager holding the user page, the conversations stream in the centre
 * and the camera, with a custom bar of image tabs instead of ActionBar tabs. The page-change
 * listener updates the tab icons, the fullscreen flag and a stats counter on selection, and shows
 * or hides the top bars while scrolling. The starting page comes from an Intent extra, or is the
 * centre page by default; Back returns to the centre before leaving. The pager and logo layout are
 * static so other classes can toggle swiping, jump to the centre or reach the logo. Each resume
 * sends a logged-out user to registration.
 */
package com.eldevan.genesis.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ScrollingSwipeDisabledViewPager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.HootEnvironment;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.utils.Utils;

import java.util.List;

public class HootController extends SherlockFragmentActivity {
	
	public static final String INTENDED_FRAGMENT_TAG = "com.eldevan.genesis.app.activity.main.HootController.INTENDED_FRAGMENT";	
	
	public static final String INTENDED_FRAGMENT_CONTACTS = "CONTACTS";
	public static final String INTENDED_FRAGMENT_CONVERSATIONS = "CONVERSATIONS";
	public static final String INTENDED_FRAGMENT_CAMERA = "CAMERA";

	/**
	 * Static so setSwipeable and scrollToCenter can be called without an instance; it holds the
	 * pager of the most recently created activity.
	 */
	private static ScrollingSwipeDisabledViewPager mPager;
	private LinearLayout actionbar;
	private ImageView userTab;
	private ImageView cameraTab;
	private static RelativeLayout hootLogoInActionbar;
	private View fakeNotificationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start Crashlytics only when the environment enables it.
		if (HootEnvironment.crashlyticsEnabled()) {
			Crashlytics.start(this);
		}

		// Make sure we fill entire screen.
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// The OR keeps any flags already set on the window attributes.
		attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		
		setContentView(R.layout.hoot_controller);

		hootLogoInActionbar = (RelativeLayout)findViewById(R.id.hoot_logo_in_actionbar);
		actionbar = (LinearLayout)findViewById(R.id.actionbar);
		fakeNotificationBar = findViewById(R.id.fake_notification_bar);
		userTab = (ImageView) findViewById(R.id.user_tab);
		cameraTab = (ImageView) findViewById(R.id.camera_tab);

		// Initialize the ViewPager and set an adapter
		mPager = (ScrollingSwipeDisabledViewPager) findViewById(R.id.pager);
		
		// Keep all pages alive when off screen.
		mPager.setOffscreenPageLimit(2);
		
		FragmentManager fm = getSupportFragmentManager();
		
		// Associate the ViewPager with the Adapter that supplies the content
        
        mPager.setAdapter(new FragmentPagerAdapter(fm) {
			final int PAGE_COUNT = 3;

    		@Override
			public int getCount() {
				return PAGE_COUNT;
			}

			@Override
			public Fragment getItem(int position) {
				// Positions outside 0 to 2 return null; getCount keeps the pager within that
				// range.
				Fragment result = null;
				switch (position) {
				case 0:
					result = new UserFragment();
					break;
				case 1:
					result = new ActionableConversationsStream();
					break;
				case 2:
					// The camera page starts with no conversation, contact list or strings, each
					// passed as absent.
					result = MRHootFragment.newInstance(false, Optional.<Conversation>absent(),
							Optional.<List<Contact>>absent(), Optional.<String>absent(), Optional.<String>absent());
					break;
				}
				return result;
			}        	
        });
        
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()  {
			@Override
			public void onPageSelected(int position) {
				mPager.setCurrentItem(position); // Go to current tab's content
				// Camera tab has distinct view (different layout) so hide logo, etc.
				// Don't update actionbar here; have it update in onPageScrolled
				if (position == 2) {
					// Counted on every selection of the camera page, whether reached by swiping,
					// switchTab or an Intent.
					Stats.Counter(HootController.this, Utils.makeStatsLine(HootController.class, "make_action.total"));
					// Enable fullscreen in camera
					getWindow().setFlags(	
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);	
					cameraTab.setImageResource(R.drawable.ic_action_videcamera_larger_green);
				}
				else {
					// Fullscreen is only kept on the camera page; every other selection clears it
					// and resets the camera icon.
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);					
					cameraTab.setImageResource(R.drawable.ic_action_videocamera_larger_black);
				}
				if (position == 1) {
					// Reset "center" stream to most recent
					ActionableConversationsStream.refreshMostRecentStream();
				}
				// Only page 0 shows the green user icon.
				if (position == 0) {
					userTab.setImageResource(R.drawable.ic_action_user_green);
				}
				else {
					userTab.setImageResource(R.drawable.ic_action_user_black);
				}
			}
							
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Show or hide the top bars depending on the page being scrolled
				if (position == 1 && positionOffset >= 0) {
					fakeNotificationBar.setVisibility(View.VISIBLE);
					actionbar.setVisibility(View.VISIBLE); 
				}
				
				if (position == 2) {
					fakeNotificationBar.setVisibility(View.GONE);
					actionbar.setVisibility(View.GONE); 

				}
			}    
		});
                
		// Figure out if user requested something specific, and if so go to that tab.
		Optional<TabEnum>intendedTab = findIntendedTab(getIntent());
		if (intendedTab.isPresent()) {
			selectTab(intendedTab.get());
		} else {
			// Otherwise use default (center tab)
			mPager.setCurrentItem(1);
		}
	}
	
	@Override
	public void onBackPressed() {
		// From page 0 or page 2, Back scrolls to the centre; only at the centre does it take the
		// default action.
		if (mPager.getCurrentItem() != 1) {
			// If let's say you're in the camera view, go back to center frame
			scrollToCenter();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a user who is logged out elsewhere is sent to registration
		// on return.
		if (!HootApiClient.isLoggedIn(this)) {
			Utils.redirectToRegister(HootController.this);		
		}
	}
	
	/**
	 * Does nothing before the first activity has set mPager.
	 */
	public static void setSwipeable(boolean swipeable) {
		if (mPager != null) {
			mPager.setSwipingEnabled(swipeable);
		}
	}
	
	public static RelativeLayout getLogoLayout() {
		return hootLogoInActionbar;
	}
	
	private Optional<TabEnum> findIntendedTab(Intent intent) {
		if (intent != null) {
			String fragmentName = intent.getStringExtra(INTENDED_FRAGMENT_TAG);
			
			if (INTENDED_FRAGMENT_CONTACTS.equals(fragmentName)) {
				return Optional.of(TabEnum.CONTACTS);
			}			
			if (INTENDED_FRAGMENT_CONVERSATIONS.equals(fragmentName)) {
				return Optional.of(TabEnum.CONVERSATIONS);
			}
			if (INTENDED_FRAGMENT_CAMERA.equals(fragmentName)) {
				return Optional.of(TabEnum.CAMERA);
			}			
		}
		return Optional.absent();
	}
	
	/**
	 * For the camera the bars are hidden at once; for other tabs their visibility is left to
	 * onPageScrolled.
	 */
	private void selectTab(TabEnum tabEnum) {
		mPager.setCurrentItem(tabEnum.getIndex());
		// Camera tab has distinct view so hide logo, etc.
		if (tabEnum.getIndex() == 2) { 
			actionbar.setVisibility(View.GONE); 
			fakeNotificationBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Click handler for the custom tabs; the tapped view's tag must be "contacts", "conversations"
	 * or "camera", and any other tag throws.
	 */
	public void switchTab(View view) {
		TabEnum tabEnum;
		String tag = (String) view.getTag();
		if ("contacts".equals(tag)) {
			tabEnum = TabEnum.CONTACTS;
		} else if ("conversations".equals(tag)) {
			
			// Tapping the conversations tab while already on it refreshes the stream;
			// onPageSelected does not fire in that case.
			if (mPager.getCurrentItem() == 1) {
				// Reset "center" stream to most recent
				ActionableConversationsStream.refreshMostRecentStream();
			}
			
			tabEnum = TabEnum.CONVERSATIONS;
		} else if ("camera".equals(tag)) {
			tabEnum = TabEnum.CAMERA;
		} else {
			throw new RuntimeException("What sort of tag did you pass me?");
		}
		
		selectTab(tabEnum);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Find intended tab, activate it.
		Optional<TabEnum>tabEnum = findIntendedTab(intent);
		if (tabEnum.isPresent()) {
			selectTab(tabEnum.get());
		}
	}	
	
	public static void scrollToCenter() {
		// Animates the scroll to the centre page.
		mPager.setCurrentItem(1, true);
	}
			
	public void viewSettings(View v) {
		Intent intent = new Intent(this, ViewSettings.class);
		startActivity(intent);
	}

	public void findContactsSplash(View v) {
		Intent intent = new Intent(this, ContactsController.class);
		startActivity(intent);
		
		// Slides the contacts screen in from the bottom; ContactsController reverses this when it
		// closes.
		overridePendingTransition(R.anim.slide_out_to_top, R.anim.slide_in_from_bottom);		
	}
	
    /**
     * Each index is the adapter position of that page.
     */
    private enum TabEnum {
    	CONTACTS(0),
    	CONVERSATIONS(1),
    	CAMERA(2);

    	private final int index;
    	
    	TabEnum(int val) {
    		this.index = val;
    	}
    	
    	public int getIndex() {
    		return index;
    	}
    }


}
