/*
 * Lists zones with a checkbox that turns each zone's displayed state on or off in the database,
 * and narrows the list in two stages. applyFilters copies allZones and keeps the zones that equal
 * the chosen region, family and type and fit the displayed option, storing the result as
 * filteredZones. The text Filter then matches query terms against filteredZones and publishes the
 * matches as visibleZones, the only list getCount and getView read. Neither setZones nor
 * applyFilters changes visibleZones, so new data shows only after the Filter runs again. The
 * published terms are kept so getView can highlight them in each row.
 */
package com.belvaren.map.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.CLSAApplication;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.demo.R;
import com.belvaren.map.zone.ZoneInfo;
import com.belvaren.ui.widget.RoundedBackgroundSpan;
import com.obvavik.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ZoneSearchAdapter extends BaseAdapter implements Filterable {
	
	private static final String TAG = ZoneSearchAdapter.class.getSimpleName();
	protected CharSequence currentQuery;
	private List<String> queryTerms;
	/**
	 * Bound to every row's checkbox, this listener finds its zone and position only through the
	 * tags set in getView.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ZoneInfo boundZone = (ZoneInfo) buttonView.getTag(R.id.TAG_ZONE);
			Integer boundIndex = (Integer) buttonView.getTag(R.id.TAG_VIEW_POSITION);
			// Acts only when the box differs from the zone's stored flag, so a setChecked that
			// agrees with the zone does no write. This includes the reset in the catch block.
			if(boundZone != null && boundIndex != null && boundZone.isActive() != isChecked){
				try {
					if(isChecked){
						ZoneDbUtil.setZoneDisplayed(boundZone.getId(), true);
						Toast.makeText(CLSAApplication.getAppContext(), R.string.zone_displayed_toast,
								Toast.LENGTH_SHORT).show();
						// On success the change is saved, a toast is shown and the visible zone at
						// the bound position is updated, so a later rebind shows the new state.
						visibleZones.get(boundIndex).setActive(true);
					}
					else {
						ZoneDbUtil.setZoneDisplayed(boundZone.getId(), false);
						Toast.makeText(CLSAApplication.getAppContext(),
								R.string.zone_not_displayed_toast, Toast.LENGTH_SHORT).show();
						visibleZones.get(boundIndex).setActive(false);
					}
				}
				catch (ZoneDbUtilException zDEx) {
					Logger.errorWithStackTrace(TAG, zDEx.getMessage(), zDEx);
					// On failure the error is logged and the box goes back to the stored state,
					// which re-enters this listener as a no-op.
					buttonView.setChecked(boundZone.isActive());
				}
			}
		}
	};
	private Filter filter = new Filter() {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// performFiltering runs off the main thread and publishResults runs on it, so
			// visibleZones and queryTerms change only in publishResults.
			currentQuery = constraint == null ? null : constraint.toString();
			FilterResults filterResults = new FilterResults();
			List<ZoneInfo> results;
			if(!TextUtils.isEmpty(constraint)){
				// Terms come from splitting the trimmed query on single spaces, so "north coast"
				// gives two terms. Doubled spaces yield an empty term, which containsIgnoreCase
				// treats as found in any non-null field.
				List<String> terms = Arrays.asList(constraint.toString().trim().split(" "));
				results = matchZones(terms);
			}
			else {
				// An empty query publishes filteredZones itself, not a copy.
				results = filteredZones;
			}
			
			filterResults.values = results;
			filterResults.count = results.size();
			return filterResults;
		}
		
		private List<ZoneInfo> matchZones(List<String> queryTerms) {
			ArrayList<ZoneInfo> results = new ArrayList<ZoneInfo>();
			ZoneInfo currentZone;
			Iterator<ZoneInfo> filteredZoneIterator = filteredZones.iterator();
			Iterator<String> queryTermIterator;
			boolean matchingZone;
			while(filteredZoneIterator.hasNext()){
				currentZone = filteredZoneIterator.next();
				queryTermIterator = queryTerms.iterator();
				matchingZone = true;
				while(queryTermIterator.hasNext()){
					// A zone is kept only if every term matches it; the first term that fails
					// stops the inner loop.
					matchingZone = matchingZone && matchesQueryTerm(currentZone, queryTermIterator.next());
					if(!matchingZone){
						break;
					}
				}
				if(matchingZone){
					results.add(currentZone);
				}
			}
			return results;
		}
		
		private boolean matchesQueryTerm(ZoneInfo zone, String term) {
			// A term matches when any of the six text fields contains it, ignoring case; a null
			// field never matches.
			return StringUtils.containsIgnoreCase(zone.getZoneName(), term)
					|| StringUtils.containsIgnoreCase(zone.getFamily(), term)
					|| StringUtils.containsIgnoreCase(zone.getType(), term)
					|| StringUtils.containsIgnoreCase(zone.getRegion(), term)
					|| StringUtils.containsIgnoreCase(zone.getDescription(), term)
					|| StringUtils.containsIgnoreCase(zone.getContact(), term);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			visibleZones = (ArrayList<ZoneInfo>) results.values;
			queryTerms = TextUtils.isEmpty(constraint) ? null
					: Arrays.asList(constraint.toString().trim().split(" "));
			// With no results the adapter is invalidated rather than changed, which tells a bound
			// AdapterView that the data is no longer valid.
			if(results.count > 0){
				notifyDataSetChanged();
			}
			else {
				notifyDataSetInvalidated();
			}
		}
	};
	private LayoutInflater inflater;
	private List<ZoneInfo> allZones;
	private List<ZoneInfo> visibleZones;
	private List<ZoneInfo> filteredZones;
	
	public ZoneSearchAdapter() {
		this.inflater = (LayoutInflater) CLSAApplication.getAppContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.allZones = new ArrayList<ZoneInfo>();
		this.visibleZones = new ArrayList<ZoneInfo>();
		this.filteredZones = new ArrayList<ZoneInfo>();
	}
	
	/**
	 * Stores the list as given. With selections, filteredZones is rebuilt from this list; without
	 * them, the earlier filteredZones stays in place.
	 */
	public void setZones(List<ZoneInfo> zones, HashMap<String, String> filterSelections) {
		this.allZones = zones;
		if(filterSelections != null){
			applyFilters(filterSelections);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return visibleZones.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the zone name, not the ZoneInfo; item ids are the positions themselves.
		return visibleZones.get(position).getZoneName();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView != null){
			viewHolder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
			// Detach the listener so rebinding does not trigger it
			viewHolder.displayedCheckBox.setOnCheckedChangeListener(null);
		}
		else {
			convertView = inflater.inflate(R.layout.item_list_zone_search, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_zone_name);
			viewHolder.reducedDetailsText = (TextView) convertView
					.findViewById(R.id.txt_zone_details_reduced);
			viewHolder.expandedDetailsText = (TextView) convertView
					.findViewById(R.id.txt_zone_details_expanded);
			viewHolder.displayedCheckBox = (CheckBox) convertView
					.findViewById(R.id.checkbox_zone_displayed);
			viewHolder.expandIcon = (ImageView) convertView.findViewById(R.id.img_expand_details);
			convertView.setTag(R.id.TAG_VIEW_HOLDER, viewHolder);
		}
		ZoneInfo zone = this.visibleZones.get(position);
		
		SpannableString zoneNameText = new SpannableString(zone.getZoneName());
		zoneNameText = highlightAllMatches(zoneNameText, viewHolder.nameText.getCurrentTextColor(),
				queryTerms);
		viewHolder.nameText.setText(zoneNameText);
		
		String zoneDetailsInfo = zone.getRegion() + " ; " + zone.getFamily() + " ; "
				+ zone.getType();
		SpannableString spannableZoneDetails = new SpannableString(zoneDetailsInfo);
		spannableZoneDetails = highlightAllMatches(spannableZoneDetails,
				viewHolder.reducedDetailsText.getCurrentTextColor(), queryTerms);
		viewHolder.reducedDetailsText.setText(spannableZoneDetails);
		
		// The position and zone are re-tagged on every bind because recycled rows move between
		// positions.
		viewHolder.displayedCheckBox.setChecked(zone.isActive());
		viewHolder.displayedCheckBox.setTag(R.id.TAG_VIEW_POSITION, position);
		viewHolder.displayedCheckBox.setTag(R.id.TAG_ZONE, zone);
		convertView.setTag(R.id.TAG_ZONE, zone);
		viewHolder.displayedCheckBox.setOnCheckedChangeListener(checkChangeListener);
		// Every bind resets the row to its collapsed state, so a recycled row never keeps another
		// zone's expanded details.
		viewHolder.reducedDetailsText.setVisibility(View.VISIBLE);
		viewHolder.expandedDetailsText.setVisibility(View.GONE);
		viewHolder.expandIcon.setImageDrawable(CLSAApplication.getAppContext().getResources().getDrawable(
				R.drawable.ic_expand_more_white_24dp, null));
		return convertView;
	}
	
	public static SpannableString highlightMatches(SpannableString spanText, int spanTextColor,
	    String term) {
	  String searchable = spanText.toString();
		// Each pass marks the first match in the remaining text, then drops the text up to the end
		// of that match. searchable is always a suffix of spanText, so its offset is their length
		// difference. For "Alpha Alps" and "al", the first span is 0 to 2 and leaves "pha Alps".
		// The next match is at 4 there; the offset is 10 less 8, so the span is 6 to 8. "ps" has
		// no match, so the loop ends.
		while(StringUtils.containsIgnoreCase(searchable, term) && !TextUtils.isEmpty(term)){
			int indexOfTerm = StringUtils.indexOfIgnoreCase(searchable, term);
			int indexInSpan = (spanText.length() - searchable.length()) + indexOfTerm;
			int end = indexInSpan + term.length();
			int highlightColor = CLSAApplication.getAppContext().getResources()
					.getColor(R.color.light_red);
			spanText.setSpan(new RoundedBackgroundSpan(highlightColor, spanTextColor),
					indexInSpan, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// Cutting past the whole match keeps matches from overlapping and shortens the text on
			// each pass, so the loop ends.
			searchable = searchable.substring(indexOfTerm + term.length());
		}
		return spanText;
	}
	
	/**
	 * Applies each term in order to the same string; null terms leave it unmarked.
	 */
	public static SpannableString highlightAllMatches(SpannableString spannableString,
			int spanTextColor, List<String> searchTerms) {
		if(searchTerms != null){
		  for (String searchTerm : searchTerms) {
		    spannableString = highlightMatches(spannableString, spanTextColor, searchTerm);
		  }
		}
		return spannableString;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	public void applyFilters(HashMap<String, String> filterSelections) {
		
		// Works on a copy so that allZones keeps every zone for later filter changes.
		ArrayList<ZoneInfo> zones = new ArrayList<ZoneInfo>(allZones);
		Iterator<ZoneInfo> iterator = zones.iterator();
		while(iterator.hasNext()){
			ZoneInfo zone = iterator.next();
			if(!matchesAllFilters(zone, filterSelections)){
				iterator.remove();
			}
		}
		this.filteredZones = zones;
		notifyDataSetChanged();
	}
	
	/**
	 * An option containing "1" keeps displayed zones and one containing "2" keeps hidden zones,
	 * with "1" checked first; any other value rejects every zone.
	 */
	private boolean matchesDisplayedState(ZoneInfo zone, String chosenOption) {
		// zone displayed = 1, undisplayed =2
		boolean result = false;

		if(chosenOption.contains("1")){
			result = zone.isActive();
		}
		else if(chosenOption.contains("2")){
			result = !(zone.isActive());
		}
		return result;
	}
	
	private boolean matchesFamily(ZoneInfo zone, String chosenOption) {
		// getFamily must not return null here.
		return zone.getFamily().equals(chosenOption);
	}
	
	private boolean matchesRegion(ZoneInfo zone, String chosenOption) {
		return zone.getRegion().equals(chosenOption);
	}
	
	private boolean matchesType(ZoneInfo zone, String chosenOption) {
		return zone.getType().equals(chosenOption);
	}
	
	/**
	 * Keys are compared with fixed preference names, and an unknown key leaves the result
	 * unchanged, so an empty map keeps every zone. The loop stops at the first filter that fails,
	 * and the region, family and type checks need exact, case-sensitive equality.
	 */
	private boolean matchesAllFilters(ZoneInfo zone, Map<String, String> filterSelections) {
		boolean matchesAll = true;
		Set<String> filterSet = filterSelections.keySet();
		Iterator<String> filterIterator = filterSet.iterator();
		String preference;
		
		while(filterIterator.hasNext() && matchesAll){
			preference = filterIterator.next();
			if(preference.equals("SHARED_PREF_KEY_FILTER_DISPLAYED")){
				matchesAll = matchesDisplayedState(zone, filterSelections.get(preference));
			}
			else if(preference.equals("SHARED_PREF_KEY_FILTER_REGION")){
				matchesAll = matchesRegion(zone, filterSelections.get(preference));
			}
			else if(preference.equals("SHARED_PREF_KEY_FILTER_FAMILY")){
				matchesAll = matchesFamily(zone, filterSelections.get(preference));
			}
			else if(preference.equals("SHARED_PREF_KEY_FILTER_TYPE")){
				matchesAll = matchesType(zone, filterSelections.get(preference));
			}
		}
		return matchesAll;
	}
	
	/**
	 * Gives the same count as getCount: the zones the last published filter left visible.
	 */
	public int getVisibleCount() {
		return visibleZones.size();
	}
	
	public List<ZoneInfo> getAllZones() {
		return allZones;
	}
	
	/**
	 * Stored on each inflated row under TAG_VIEW_HOLDER, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		TextView nameText;
		TextView reducedDetailsText;
		TextView expandedDetailsText;
		CheckBox displayedCheckBox;
		ImageView expandIcon;
	}
}
