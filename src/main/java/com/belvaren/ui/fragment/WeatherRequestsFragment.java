/*
 * Lists weather requests in five statuses and counts those still waiting, using two cursor loaders
 * on the activity's loader manager that share the callbacks here and are told apart by id. A long
 * press stores the row id and shows a delete confirmation, and a positive answer removes that row.
 * The waiting count decides whether the new-request menu item opens the request screen or the
 * too-many dialog.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.WeatherNewRequestActivity;
import com.belvaren.ui.adapter.WeatherRequestsAdapter;
import com.belvaren.ui.widget.StyleableTextView;

public class WeatherRequestsFragment extends SherlockFragment implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

	private static final String TAG = WeatherRequestsFragment.class.getSimpleName();
	/**
	 * 302 and 303 are registered on the activity's loader manager, where WeatherReportsFragment
	 * registers 301, so these ids do not collide with that one.
	 */
	private static final int REQUESTS_LOADER_ID = 302;
	/**
	 * Same id and query as REQUESTS_LOADER_ID in WeatherReportsFragment, which keeps its own on
	 * the fragment's loader manager.
	 */
	private static final int WAITING_LOADER_ID = 303;

	private View rootView;
	private StyleableTextView emptyText;
	private ListView listView;
	private Context context;

	private WeatherRequestsAdapter adapter;
	private ConfirmDialogFragment confirmDialog;
	private TooManyRequestsFragment tooManyDialog;

	Cursor requestsCursor;
	Cursor waitingCursor; 

	/**
	 * Last count from the waiting loader; it is 0 before the first result and after a reset.
	 */
	private int waitingCount = 0;

	/* Selected item id, from onLongClick */
	private Long selectedId;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getSherlockActivity();
		setHasOptionsMenu(true);

		// One confirmation instance is reused for every long press and reports back to onClick
		// here.
		confirmDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteWeatherReport_confirm), getString(R.string.delete), this);
		tooManyDialog = new TooManyRequestsFragment();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.fragment_weather_requests, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_weather_requests, null);
		emptyText = (StyleableTextView) rootView.findViewById(R.id.emptyText);
		emptyText.setText(R.string.weatherRequests_empty);

		// list
		listView = (ListView) rootView.findViewById(R.id.listview_weatherRequests);
		// The list stays empty until onLoadFinished swaps in the requests cursor.
		adapter = new WeatherRequestsAdapter(context, null, 0);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));
		// initLoader reuses an existing loader with the same id, so a recreated view reattaches to
		// results already loaded instead of querying again.
		getSherlockActivity().getSupportLoaderManager().initLoader(REQUESTS_LOADER_ID, null, this);
		getSherlockActivity().getSupportLoaderManager().initLoader(WAITING_LOADER_ID, null, this);
		return rootView;
	}

	/* Loaders */

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		if (id == REQUESTS_LOADER_ID) {
			// Statuses 101, 102, 106, 107 and 105, newest WEATHER_REQUEST_DATE first.
			return new CursorLoader(getActivity(), WeatherDbUtil.weatherUri, null,
					"WEATHER_STATUS IN (?, ?, ?, ?, ?)",
					new String[] { String.valueOf(101),
							String.valueOf(102),
							String.valueOf(106),
							String.valueOf(107),
							String.valueOf(105) },
					"WEATHER_REQUEST_DATE DESC");

		} else {
			// Only rows from the last 86,400,000 ms (24 hours) count as waiting, with the cutoff
			// taken when the loader is created; no order is given because only getCount is used.
			return new CursorLoader(
					getActivity(),
					WeatherDbUtil.weatherUri,
					null,
					"(WEATHER_STATUS = ? or WEATHER_STATUS = ?) and WEATHER_REQUEST_DATE > ?",
					new String[] {
							String.valueOf(101),
							String.valueOf(102),
							String.valueOf(System.currentTimeMillis() - (1000 * 60 * 60 * 24)) }, null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == REQUESTS_LOADER_ID) {
			// The loader keeps ownership of its cursors, so the previous one is swapped out
			// without being closed.
			adapter.swapCursor(cursor);
		} else {
			if (cursor != null) {
				Logger.debug(TAG,
						"Waiting requests: " + cursor.getCount());
				waitingCount = cursor.getCount();
			} else {
				Logger.debug(TAG, "Waiting requests: 0 (null)");
				waitingCount = 0;
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == REQUESTS_LOADER_ID) {
			// Clears the adapter's cursor before the loader closes it.
			adapter.swapCursor(null);
		} else {
			waitingCount = 0;
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigates to the host activity's declared parent within the same task.
			NavUtils.navigateUpFromSameTask(getSherlockActivity());
			handled = true;
			break;
		case R.id.menuItem_weatherRequests_newReport:

			// If 5 or more requests are waiting for a response, the user
			// cannot create a new request and will need to wait for at
			// least one response before creating a new request
			if (waitingCount <= 4) {
				startActivity(new Intent(context,
						WeatherNewRequestActivity.class));
			} else {
				// The same TooManyRequestsFragment instance is shown each time the limit is
				// reached.
				tooManyDialog.show(getFragmentManager(), "toomany");
			}

			handled = true;
			break;
		}

		if (!handled) {
			// Unmatched items go to the default handling.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	/* Weather deletion */

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// show delete report dialog
		selectedId = id;
		confirmDialog.show(getSherlockActivity().getSupportFragmentManager(),
				ConfirmDialogFragment.TAG);
		// Returning true consumes the long press.
		return true;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Deletes the row stored by the last long press; the negative button and any other
			// value fall to default and change nothing.
			if (selectedId != null) {
				WeatherDbUtil.deleteWeather(context, selectedId);
			}
			break;
		default:
			break;
		}
	}

}
