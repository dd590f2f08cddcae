/*
 * Switches one container between two screens, a zone list and a search filter editor, and keeps
 * each fragment it has shown in a map keyed by screen. The zone screen reports a selection, which
 * swaps in a new filter fragment and stores the chosen zones for getSearchFilterZones. The filter
 * screen reports a cancel or a save, and both bring back the zone fragment; a save also posts the
 * new filter values on the default EventBus. Up and Back are routed by the current screen. The
 * screen and the map keys survive recreation through the saved bundle, and the fragments are found
 * again by tag.
 */
package com.belvaren.map.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;
import com.belvaren.map.fragment.SetDisplayedZoneFragment;
import com.belvaren.map.fragment.ZoneSearchFilterFragment;
import com.belvaren.map.zone.ZoneInfo;
import com.belvaren.ui.WeatherBaseActivity;
import com.belvaren.ui.fragment.OnCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetDisplayedZoneActivity extends WeatherBaseActivity implements
		SetDisplayedZoneFragment.OnZoneSelectedListener, ZoneSearchFilterFragment.OnUserActionListener {
	
	private static final String KEY_DISPLAYED_FRAGMENTS = "state_displayed_fragments";
	private static final String KEY_FRAGMENTS_BY_TAG = "state_fragments_by_tag_keys";
	/**
	 * Null until a fragment is shown or restored; onCreate takes null to mean a first screen must
	 * be shown.
	 */
	private SetDisplayedZoneActivity.ZoneScreen currentScreen;
	/**
	 * Each fragment is tagged with its screen's key when shown, which is what lets restoreState
	 * find it again after recreation.
	 */
	private Map<ZoneScreen, Fragment> fragmentsByScreen;
	private List<ZoneInfo> searchFilterZones;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentsByScreen = new HashMap<ZoneScreen, Fragment>();
		setContentView(R.layout.activity_set_displayed_zone);
		// Restoring comes before the null check, so a recreated activity keeps the screen the
		// FragmentManager has already put back instead of replacing it.
		restoreState(savedInstanceState);
		if(currentScreen == null){
			this.showZoneFragment();
		}
	}
	
	private void restoreState(Bundle savedState) {
		if(savedState != null){
			this.currentScreen = savedState.getParcelable(KEY_DISPLAYED_FRAGMENTS);
			ArrayList<ZoneScreen> fragmentKeys = savedState.getParcelableArrayList(KEY_FRAGMENTS_BY_TAG);
			if(fragmentKeys != null){
				FragmentManager fm = getSupportFragmentManager();
				for(SetDisplayedZoneActivity.ZoneScreen keyScreen : fragmentKeys){
					// A key whose fragment is no longer in the manager is skipped, so the map can
					// hold fewer screens than were saved.
					Fragment restoredFragment = fm.findFragmentByTag(keyScreen.toString());
					if(restoredFragment != null){
						fragmentsByScreen.put(keyScreen, restoredFragment);
					}
				}
			}
		}
	}
	
	private void showFragment(Fragment fragment, ZoneScreen screen) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.root_search_zone, fragment, screen.toString());
		transaction.commit();
		// The screen and the map are updated at once, although commit only schedules the
		// transaction for later on the main thread.
		currentScreen = screen;
		fragmentsByScreen.put(screen, fragment);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_DISPLAYED_FRAGMENTS, currentScreen);
		outState.putParcelableArrayList(KEY_FRAGMENTS_BY_TAG, new ArrayList<ZoneScreen>(fragmentsByScreen.keySet()));
	}
	
	private Fragment currentFragment() {
		return fragmentsByScreen.get(currentScreen);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superCaller = false;
		switch(item.getItemId()){
		case android.R.id.home:
			// From the zone list, Up goes to MapSettingsActivity; from the filter screen it
			// returns to the zone list. Home is consumed in every case, even when no screen is
			// set.
			if(currentScreen == ZoneScreen.SET_DISPLAYED_ZONE){
				Intent upIntent = new Intent(this, MapSettingsActivity.class);
				NavUtils.navigateUpTo(this, upIntent);
			}
			else if(currentScreen == ZoneScreen.SET_SEARCH_FILTER){
				showZoneFragment();
			}
			superCaller = true;
			break;
		}
		
		return superCaller ? true : super.onOptionsItemSelected(item);
	}
	
	private void showZoneFragment() {
		// Reuses the earlier zone fragment when there is one, so that instance is kept across a
		// visit to the filter screen.
		SetDisplayedZoneFragment savedOne = (SetDisplayedZoneFragment) fragmentsByScreen
				.get(SetDisplayedZoneActivity.ZoneScreen.SET_DISPLAYED_ZONE);
		if(savedOne != null){
			showFragment(savedOne, SetDisplayedZoneActivity.ZoneScreen.SET_DISPLAYED_ZONE);
		}
		else {
			showFragment(new SetDisplayedZoneFragment(),
					SetDisplayedZoneActivity.ZoneScreen.SET_DISPLAYED_ZONE);
		}
	}
	
	@Override
	public void onZoneSelected(List<ZoneInfo> filteredZones) {
		// Each selection makes a new filter fragment, which replaces any earlier one in the map.
		// The list is stored right after the commit is scheduled, so it is already set by the time
		// the transaction runs.
		ZoneSearchFilterFragment zoneFilterFragment = new ZoneSearchFilterFragment();
		showFragment(zoneFilterFragment, ZoneScreen.SET_SEARCH_FILTER);
		this.searchFilterZones = filteredZones;
	}
	
	@Override
	public void onCancelFilters() {
		showZoneFragment();
	}
	
	@Override
	public void onBackPressed() {
		// A current fragment that implements OnCompleteListener handles Back itself; otherwise the
		// default Back behaviour applies.
		if(currentFragment() != null && currentFragment() instanceof OnCompleteListener){
			((OnCompleteListener) currentFragment()).onComplete();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onFiltersSaved(HashMap<String, String> updatedSearchPrefs) {
		// The event is posted only when this activity has created a zone fragment, and it is
		// posted before that fragment is shown again.
		if(fragmentsByScreen.containsKey(ZoneScreen.SET_DISPLAYED_ZONE)){
			SetDisplayedZoneFragment.FiltersChangedEvent statChangeEvent = new SetDisplayedZoneFragment.FiltersChangedEvent();
			statChangeEvent.filters = updatedSearchPrefs;
			de.greenrobot.event.EventBus.getDefault().post(statChangeEvent);
		}
		showZoneFragment();
	}
	
	public List<ZoneInfo> getSearchFilterZones() {
		return this.searchFilterZones;
	}
	
	/**
	 * Parcelable so that the current screen and the list of map keys can be stored in the
	 * saved-instance bundle.
	 */
	private static enum ZoneScreen implements Parcelable {
		SET_DISPLAYED_ZONE("setDisplayedZone"), SET_SEARCH_FILTER("setSearchFilter");
		
		private String key;
		
		private ZoneScreen(String key) {
			this.key = key;
		}
		
		@Override
		public String toString() {
			return key;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel destination, int flags) {
			// The constant name is written so that valueOf can read it back
			destination.writeString(name());
		}
		
		private static ZoneScreen readFromParcel(Parcel source) {
			return ZoneScreen.valueOf(source.readString());
		}
		
		private static ZoneScreen[] newArrayOfScreens(int size) {
			return new ZoneScreen[size];
		}
		
		public static final Parcelable.Creator<ZoneScreen> CREATOR = new Parcelable.Creator<ZoneScreen>() {
			@Override
			public ZoneScreen createFromParcel(Parcel source) {
				return readFromParcel(source);
			}
			
			@Override
			public ZoneScreen[] newArray(int size) {
				return newArrayOfScreens(size);
			}
		};
	}
}
