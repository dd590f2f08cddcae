/*
 * Runs a three-step registration wizard in a ViewPager with swiping turned off, so the Next and
 * Previous buttons are the only way to change pages. Page 0 is a connection check fragment chosen
 * by device type, page 1 is the user details form and page 2 is a summary. onPageSelected sets the
 * step image, button labels and subtitle for each page. The fragments report back through the
 * listener interfaces: onConnected or onCancelFilters enable Next, submitting page 1 leads to
 * onRegistrationSucceeded, which stores a completion flag and jumps to page 2, and Next on page 2
 * opens HomeActivity. The details and summary fragments are reached only through the references
 * passed to the two setters, and calls on them are skipped while those references are null.
 */
package com.belvaren.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.CheckIridiumConnectionFragment;
import com.belvaren.ui.fragment.CommunicationSettingsFragment;
import com.belvaren.ui.fragment.RegistrationSummaryFragment;
import com.belvaren.ui.fragment.UserDetailsFragment;
import com.belvaren.ui.widget.CustomViewPager;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.util.DeviceInfoUtil;

/**
 * This activity is responsible for enabling the user to register themselves on the device.
 */
public class RegistrationActivity extends WeatherBaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		CommunicationSettingsFragment.ThoriumConnectedListener, UserDetailsFragment.RegistrationCallbacks,
		CheckIridiumConnectionFragment.CheckIridiumConnectionListener {

	private static final String TAG = RegistrationActivity.class.getSimpleName();

	private RegistrationPagerAdapter mRegistrationPagerAdapter;

	private CustomViewPager mCustomViewPager;
	private ImageView mStepNumberImageView;
	private StyleableButton mButton_Previous, mButton_Next;
	
	/**
	 * Static, so it can outlive the activity. onDestroy clears it only when the fragment belongs
	 * to this activity, so a newer activity's fragment is kept.
	 */
	public static UserDetailsFragment mUserDetailsFragment;
	private RegistrationSummaryFragment mRegistrationSummaryFragment;
	
	/**
	 * Step images shown in mStepNumberImageView for pages 0, 1 and 2.
	 */
	private Drawable mDrawable_Step1;
	private Drawable mDrawable_Step2;
	private Drawable mDrawable_Step3;
	
	/**
	 * Static and volatile. onConnected sets it true, and nothing in this class resets it.
	 */
	public static volatile boolean registrationCompleted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.activity_registration);

        configureActionBar();

		/*
		 * Setup the ViewPager
		 */
		mRegistrationPagerAdapter = new RegistrationPagerAdapter(getSupportFragmentManager());
		mCustomViewPager = (CustomViewPager) findViewById(R.id.viewPager_profileRegistration);
		// With swiping turned off, onClick is the only code here that moves the pager.
		mCustomViewPager.setSwipingEnabled(false);
		mCustomViewPager.setAdapter(mRegistrationPagerAdapter);
		mCustomViewPager.setOnPageChangeListener(this);

		/*
		 * Setup the Next button
		 */
		mButton_Next = (StyleableButton) findViewById(R.id.btn_profileRegistration_next);
		mButton_Next.setOnClickListener(this);
		// Next starts disabled unless R.bool.isDevelopment is true. onConnected,
		// onCancelFilters or reaching the last page enable it.
		mButton_Next.setEnabled(getResources().getBoolean(R.bool.isDevelopment));

		/*
		 * Setup the Previous button
		 */
		mButton_Previous = (StyleableButton) findViewById(R.id.btn_profileRegistration_previous);
		mButton_Previous.setOnClickListener(this);

		/*
		 * Setup the step number (image).
		 */
		mStepNumberImageView = (ImageView) findViewById(R.id.img_profileRegistration_stepNumber);
		mDrawable_Step1 = getResources().getDrawable(R.drawable.btn_step1);
		mDrawable_Step2 = getResources().getDrawable(R.drawable.btn_step2);
		mDrawable_Step3 = getResources().getDrawable(R.drawable.btn_step3);
	}

	private void configureActionBar() {

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Uses the same device check as page 0 in onPageSelected and getItem, so the first
        // subtitle matches the first page's fragment.
        getSupportActionBar().setSubtitle(DeviceInfoUtil.isIxDevice()
                ? R.string.subtitle_fragment_registrationStep1_thoriumx
                : R.string.subtitle_fragment_registrationStep1);
	}

	@Override
	protected void onDestroy() {
		if (mUserDetailsFragment != null && mUserDetailsFragment.getActivity() == this) {
			mUserDetailsFragment = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		// The shared home menu is reused, with the refresh and counter items hidden. The settings
		// item stays visible.
		menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
		menu.findItem(R.id.menu_counter).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menuItem_home_settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// -------------------------------------------------------------------------
	// ----- Implemented Listener and Callback functions ----- //
	// -------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btn_profileRegistration_next:
			Log.d(TAG, "mCustomViewPager.getCurrentItem() " + mCustomViewPager.getCurrentItem());
			// Page 0 moves to page 1. Page 1 only submits the form and stays put until
			// onRegistrationSucceeded moves to page 2. Page 2 opens HomeActivity and finishes this
			// activity.
			switch (mCustomViewPager.getCurrentItem()) {
			case 0:
				mCustomViewPager.setCurrentItem(1);
				break;
			case 1:
				if (mUserDetailsFragment != null)
					mUserDetailsFragment.submitForm();
				break;
			case 2:
				Intent homeIntent = new Intent(this, HomeActivity.class);
				startActivity(homeIntent);
				finish();
				break;
			}
			break;

		case R.id.btn_profileRegistration_previous:
			// Previous has no case for page 0, where the button is invisible. Page 1 clears the
			// name error before going back.
			switch (mCustomViewPager.getCurrentItem()) {
			case 1:
				if (mUserDetailsFragment != null)
					mUserDetailsFragment.clearNameError();
				mCustomViewPager.setCurrentItem(0);
				break;
			case 2:
				mCustomViewPager.setCurrentItem(1);
				break;
			}
			break;
		}
	}

	
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		// This function is implemented, but intentionally left empty.
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// This function is implemented, but intentionally left empty.
	}

	@Override
	public void onPageSelected(final int position) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (position) {
		case (0):
			mStepNumberImageView.setImageDrawable(mDrawable_Step1);
			mButton_Next.setText(R.string.text_registration_next);
			// INVISIBLE keeps the button's space in the layout, while GONE on page 2 removes it.
			mButton_Previous.setVisibility(View.INVISIBLE);
			
			if (DeviceInfoUtil.isIxDevice()) {
				getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep1_thoriumx);
			}
			else {
				getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep1);
			}
			
			// Hides the keyboard left open by the page 1 form, but only when a view has focus.
			if (getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);				
			}
			break;
		case (1):
			mStepNumberImageView.setImageDrawable(mDrawable_Step2);
			mButton_Next.setText(R.string.text_registration_submit);
			mButton_Previous.setVisibility(View.VISIBLE);
			getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep2);
			
			if (mUserDetailsFragment != null)
				mUserDetailsFragment.updateHeaderInfo();
			break;
		case (2):
			mStepNumberImageView.setImageDrawable(mDrawable_Step3);
			mButton_Next.setText(R.string.text_registration_finish);
			mButton_Previous.setVisibility(View.GONE);
			getSupportActionBar().setSubtitle(R.string.subtitle_fragment_registrationStep3);
			if (mRegistrationSummaryFragment != null) {
				mRegistrationSummaryFragment.populateSummary();
			}
			// Enabling Next here guarantees that Finish works on the last page, whatever state
			// Next was in before.
			mButton_Next.setEnabled(true);
			break;
		}
	}

	@Override
	public void onCancelFilters() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// runOnUiThread makes the change on the UI thread, at once if the call is already
				// on it.
				mButton_Next.setEnabled(true);
			}
		});
	}

	@Override
	public void onRegistrationSucceeded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
				SharedPreferences.Editor editor = prefs.edit();
				// The completion flag is written synchronously before the pager moves.
				editor.putBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", true);
				editor.commit();
				// Move the view pager to the last step
				mCustomViewPager.setCurrentItem(2);
				
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mCustomViewPager.getWindowToken(), 0);				
			}
		});
	}

	/**
	 * Left empty, so after a failure the pager stays on page 1 with the form.
	 */
	@Override
	public void onRegistrationFailed() {
	}

	public class RegistrationPagerAdapter extends FragmentPagerAdapter {

		public RegistrationPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Must match the positions handled in onPageSelected(int) and onClick: 0, 1 and 2. Any other position
		 * gets a null fragment.
		 */
		@Override
		public int getCount() {
			// 3 Item - setup, user details, confirmation
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it has no fragment yet for a position. For
			// example, position 0 gives CheckIridiumConnectionFragment when isIxDevice is true and
			// CommunicationSettingsFragment otherwise.
			Fragment fragment = null;
			switch (position) {
			case (0):
				if (DeviceInfoUtil.isIxDevice()) {
					fragment = new CheckIridiumConnectionFragment();
				}
				else {
					fragment = new CommunicationSettingsFragment();
				}
				break;
			case (1):
				fragment = new UserDetailsFragment();	
				break;
			case (2):
				fragment = new RegistrationSummaryFragment(1);
				break;
			}
			return fragment;
		}
	}

	public void setUserDetailsFragment(UserDetailsFragment userDetailsFragment) {
		mUserDetailsFragment = userDetailsFragment;
	}
	
	public void setConfirmationFragment(RegistrationSummaryFragment confirmationFragment) {
		this.mRegistrationSummaryFragment = confirmationFragment;
	}

	@Override
	public void onConnected() {
		// Sets the shared static flag, which stays true for later instances of the activity. The
		// null check is there because the button is only assigned in onCreate.
		registrationCompleted = true;
		if (mButton_Next != null) {
			mButton_Next.setEnabled(true);
		}
	}
}
