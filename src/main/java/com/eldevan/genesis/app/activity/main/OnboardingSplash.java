/*
 * Greets the logged-in user by name and asks whether to find contacts from the phone or to skip.
 * Either choice goes through redirect, which finishes this screen and starts the address-book
 * import or the main controller. The intent it sends carries the origin tag and asks for the
 * camera fragment. A layout listener hides the mascot image whenever it would not fit below the
 * skip control.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.db.NotificationsDb;

public class OnboardingSplash extends SherlockActivity {
    static final String TAG = "OnboardingSplash";
    public static final String INTENT_ORIGIN_TAG = "com.eldevan.genesis.app.activity.main.Intent_Origin";
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView, which is called a few lines
        // below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.onboarding_splash);
        // Optional.get throws when no logged-in username is stored, so this screen requires a
        // username to be saved already.
        final String loggedInUsernameLowered = NotificationsDb
        		.getInstance(OnboardingSplash.this)
        		.getLoweredLoggedInUsername()
        		.get();
        ((TextView)findViewById(R.id.hootini_head_text))
        	.setText(String.format(getResources().getString(R.string.hootini_hi),
        			loggedInUsernameLowered));
        final ImageView hootiniHeadShoulders = (ImageView)findViewById(R.id.hootini_head_image);
        final View skip = findViewById(R.id.skip);
        // The image stays visible only when its top lies below the skip control's new bottom. For
        // example, a skip bottom of 400 and an image top of 350 hide the image.
        skip.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                hootiniHeadShoulders.setVisibility(hootiniHeadShoulders.getTop() > newBottom ? View.VISIBLE : View.GONE);
            }
        });
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// In landscape, the action bar icon is swapped for the black logo.
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		getSupportActionBar().setIcon(R.drawable.hoot_logo_black);
    	}
    }
    
    /**
     * The View parameter fits an android:onClick handler. The positive button starts the import
     * and the negative button skips it.
     */
    public void showDialogToConfirmSkip (View v) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.confirmDialog));
		builder.setMessage(getResources().getString(R.string.confirm_contactsfromphone_skip));
		builder.setPositiveButton(getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				OnboardingSplash.this.findFromPhone();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				OnboardingSplash.this.skipFindFromPhone();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Dialog buttons exist only after show(), so their backgrounds are set afterwards.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.fragment_button);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.fragment_button);
    }
    
    private void redirect(Class<?> dest) {
    	Intent intent = new Intent(this, dest);
        // The origin tag lets the next screen know it was reached from onboarding.
        intent.putExtra(INTENT_ORIGIN_TAG, TAG);
        intent.putExtra(HootController.INTENDED_FRAGMENT_TAG, "CAMERA");
        // This screen is finished before the next one starts, so Back does not return to the
        // splash.
        finish();
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
    }
    
    private void skipFindFromPhone() {
    	redirect(HootController.class);
    }
    
    public void findFromPhone() {
    	redirect(AddressBookImport.class);
    }
    
    /**
     * This View overload lets a click handler start the import directly, without the skip dialog.
     */
    public void findFromPhone(final View v) {
    	findFromPhone();
    }
}
