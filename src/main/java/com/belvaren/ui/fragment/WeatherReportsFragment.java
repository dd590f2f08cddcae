/*
 * Lists finished weather reports and tracks how many requests are still waiting, using two cursor
 * loaders that share the callbacks here and are told apart by loader id. A tap opens a report's
 * detail screen, marks it read and rebuilds the weather notification. A long press stores the row
 * id and asks for confirmation, and a positive answer deletes that row. The waiting count from the
 * second loader decides whether the new-report menu item opens the request screen or the too-many
 * dialog.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.service.CMService;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.WeatherActivity;
import com.belvaren.ui.WeatherNewRequestActivity;
import com.belvaren.ui.WeatherReportDetailActivity;
import com.belvaren.ui.adapter.WeatherReportCursorAdapter;
import com.belvaren.ui.widget.StyleableTextView;

public class WeatherReportsFragment extends SherlockFragment implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = WeatherReportsFragment.class.getSimpleName();
    /**
     * The three loader callbacks test only for this id, and every other id is handled as the
     * requests loader.
     */
    private static final int REPORTS_LOADER_ID = 301;
    /**
     * 303 is also WAITING_LOADER_ID in WeatherRequestsFragment, with the same query. This one is
     * registered on this fragment's own loader manager, so the two fragments do not share a
     * loader or its callbacks.
     */
    private static final int REQUESTS_LOADER_ID = 303;

    private View rootView;
    private StyleableTextView emptyText;
    private ListView listView;
    private Context context;

    private WeatherReportCursorAdapter adapter;
    private ConfirmDialogFragment confirmDialog;
    private TooManyRequestsFragment tooManyDialog;

    /* Selected item id, from onLongClick */
    private Long selectedId;

    Cursor reportsCursor;
    Cursor requestsCursor;

    /**
     * Number of waiting requests from the last requests-loader result; it is 0 until that loader
     * delivers and again after it resets.
     */
    private int waitingCount = 0;

    private Handler handler = new Handler();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();
        setHasOptionsMenu(true);

        // Built once per fragment with this fragment as its listener, so the delete answer comes
        // back to onClick here; the same instance is shown on every long press.
        confirmDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteWeatherReport_confirm), getString(R.string.delete), this);
        tooManyDialog = new TooManyRequestsFragment();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.fragment_weather_reports, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_weather_reports, null);

        emptyText = (StyleableTextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.weatherReports_empty);

        // list
        listView = (ListView) rootView.findViewById(R.id.listview_weatherReports);
        // Starts with no cursor; rows appear once onLoadFinished swaps in the reports cursor.
        adapter = new WeatherReportCursorAdapter(context, null, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The list shows this view instead of rows while the adapter has no items, including
        // before the first load finishes.
        listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

        // Both loaders outlive this view, and a recreated view reattaches to them. The reports
        // loader is on the activity's loader manager; the requests loader is on this fragment's.
        getSherlockActivity().getSupportLoaderManager().initLoader(REPORTS_LOADER_ID, null, this);
        getLoaderManager().initLoader(REQUESTS_LOADER_ID, null, this);
        return rootView;
    }


    /* Loaders */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		if (id == REPORTS_LOADER_ID) {
			// Rows whose WEATHER_STATUS is 103 or 104, newest WEATHER_REPORT_DATE first.
			return new CursorLoader(getActivity(), WeatherDbUtil.weatherUri, null,
					"WEATHER_STATUS = ? or WEATHER_STATUS = ?",
					new String[] { String.valueOf(103),
							String.valueOf(104) },
					"WEATHER_REPORT_DATE DESC");
		} else {
			// Counts rows with status 101 or 102 requested within the last day: 1000*60*60*24 =
			// 86,400,000 ms before now, which still fits in an int. The cutoff is fixed when the
			// loader is created, and no sort order is given because only the row count is read.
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
        if(loader.getId() == REPORTS_LOADER_ID) {
        	Logger.debug(TAG,"REPORTS_LOADER_ID count is "+cursor.getCount());
            // swapCursor hands the loader's cursor to the adapter without closing the previous
            // one, because the loader owns and closes the cursors it delivers.
            adapter.swapCursor(cursor);
        } else {
            if(cursor != null) {
                Logger.debug(TAG, "Waiting requests: " + cursor.getCount());
                // Only the count is kept; for example, 5 matching rows make waitingCount 5, which
                // blocks a new request in onOptionsItemSelected.
                waitingCount = cursor.getCount();
            } else {
                Logger.debug(TAG, "Waiting requests: 0 (null)");
                waitingCount = 0;
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == REPORTS_LOADER_ID) {
            // Drops the adapter's reference before the loader closes its cursor, so the list does
            // not read from a closed cursor.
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
                // Goes to the parent activity declared for the host activity, within the same
                // task.
                NavUtils.navigateUpFromSameTask(getSherlockActivity());
                handled = true;
                break;

            case R.id.menuItem_weatherReports_newReport:

                // Up to 4 waiting requests still allow a new one; with 5 or more, the too-many
                // dialog is shown instead of the request screen.
                if(waitingCount <= 4) {
                    startActivity(new Intent(context, WeatherNewRequestActivity.class));
                } else {
                    tooManyDialog.show(getFragmentManager(), "toomany");
                }

                handled = true;
                break;
        }

        if (!handled) {
            // Items not matched above fall through to the default handling.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }



    /* Weather deletion */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // Kept for onClick, which runs after the user answers the confirmation dialog.
        selectedId = id;
        confirmDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long id) {
    	Logger.debug(TAG,"Clicked on pos: "+arg2 + " id: "+id);
    	// Start weather report activity
    	Uri.Builder uriBuilder = WeatherDbUtil.weatherUri.buildUpon();
    	uriBuilder.appendPath(String.valueOf(id));
        // The detail activity receives the report's row URI, which is weatherUri with the row id
        // appended as a path segment, for example ending in /42 for id 42.
        Intent intent = new Intent("INTENT_ACTION_WEATHER_REPORT_VIEW", uriBuilder.build(), getActivity(), WeatherReportDetailActivity.class);
        getActivity().startActivity(intent);
        // markReportRead runs before updateNotification, so the notification is rebuilt from
        // counts taken after this report was marked.
        WeatherDbUtil.markReportRead(getActivity(), id);
        // Update notifications
        updateNotification();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The negative button, any other value, and a positive answer with no row chosen
                // leave the data unchanged.
                if (selectedId != null) {
                	WeatherDbUtil.deleteWeather(context, selectedId);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Update the android notifications
     */
    private void updateNotification() {
        // Cancel the notification if there are no new weather reports, refresh it otherwise
        if(getActivity() != null) {
            // Reached only while attached; c supplies the count, the notification service and the
            // launch intent.
            Context c = getActivity();
            int numberOfNewWeatherReports = ContentGateway.countReceivedOfTypeOne(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if(numberOfNewWeatherReports == 0) {
                // Id 1 is the id used when posting below, so a count of 0 removes that
                // notification.
                nm.cancel(1);
            } else {
                // Check if feature is enabled
                if(CMService.isConfigEnabled(c, "Weather")) {
                    // Tapping the notification opens WeatherActivity, and setAutoCancel removes
                    // the notification once it is tapped.
                    PendingIntent calledInt = PendingIntent.getActivity(c, 0, new Intent(c, WeatherActivity.class), 0);
                    android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(c);
                    notificationBuilder.setSmallIcon(R.drawable.clsa_ic_launcher);
                    notificationBuilder.setContentIntent(calledInt);
                    notificationBuilder.setContentTitle(getString(R.string.notification_weather_title));
                    notificationBuilder.setAutoCancel(true);

                    // If there is more than one new weather report, change the text
                    if(numberOfNewWeatherReports > 1) {
                        // With 3 new reports, for example, the multiple-report text is formatted
                        // with 3; exactly 1 uses the single-report text.
                        notificationBuilder.setContentText(String.format(getString(R.string.notification_weather_multiple_text), numberOfNewWeatherReports));
                    } else {
                        notificationBuilder.setContentText(getString(R.string.notification_weather_single_text));
                    }

                    NotificationManager notificationMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting under id 1 again replaces any notification already shown with that
                    // id instead of adding a second one.
                    notificationMgr.notify(1, notificationBuilder.getNotification());

                }
            }
        }
    }

}
