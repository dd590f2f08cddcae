/*
 * Fills list rows from a Cursor of weather requests: newView inflates a row and stores a
 * ViewHolder of its child views as the tag, and bindView reads four columns of the cursor's
 * current row into those views. CursorAdapter reuses rows and calls newView only when none is
 * free, so bindView must overwrite everything a previous row left. The status column picks which
 * of three indicators is shown.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherRequestsAdapter extends CursorAdapter {

	private Context context;

	private View itemView;

	private LayoutInflater inflater;

	/**
	 * Child views are found once in newView and reached later through the row's tag, so bindView
	 * does not search the layout on each bind.
	 */
	private static class ViewHolder {
		StyleableTextView requestType;
		StyleableTextView location;
		StyleableTextView date;
		ImageView sentIcon;
		ProgressBar sendingProgress;
		ImageView failedIcon;
	}

	public WeatherRequestsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the
		// cursor must include all four columns.
		String type = cursor.getString(cursor
				.getColumnIndexOrThrow("WEATHER_TYPE"));
		String location = cursor.getString(cursor
				.getColumnIndexOrThrow("WEATHER_LOCATION"));
		Date date = new Date(cursor.getLong(cursor
				.getColumnIndexOrThrow("WEATHER_REQUEST_DATE")));
		int statusCode = cursor.getInt(cursor
				.getColumnIndexOrThrow("WEATHER_STATUS"));
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// set text
		if (type != null) {
			viewHolder.requestType.setText(type);
		} else {
			// Cleared instead of skipped, so a reused row does not keep the previous record's
			// text.
			viewHolder.requestType.setText("");
		}
		if (location != null) {
			viewHolder.location.setText(location);
		} else {
			viewHolder.location.setText("");
		}
		if (date != null) {
			DateFormat dateInstance = SimpleDateFormat.getDateInstance(
					DateFormat.SHORT, Locale.getDefault());
			DateFormat timeInstance = SimpleDateFormat.getTimeInstance(
					DateFormat.SHORT, Locale.getDefault());

			if (dateInstance instanceof SimpleDateFormat) {
				SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateInstance;
				String pattern = simpleDateFormat.toPattern();

				// Widens the locale's short pattern to a four-digit year and a two-digit day and
				// month. A pattern such as M/d/yy becomes M/d/yyyy, then M/dd/yyyy, then
				// MM/dd/yyyy. Other DateFormat types keep the locale's pattern.
				pattern = pattern.replaceAll("y+", "yyyy");

				// The check keeps dd from becoming dddd, since replace changes every d in the
				// pattern.
				if (pattern.indexOf("dd") == -1) {
					pattern = pattern.replace("d", "dd");
				}
				if (pattern.indexOf("MM") == -1) {
					pattern = pattern.replace("M", "MM");
				}
				simpleDateFormat.applyPattern(pattern);
			}
			String dateText = dateInstance.format(date.getTime());
			String timeText = timeInstance.format(date.getTime());

			viewHolder.date.setText(dateText + "\n" + timeText);
		}

		// status
		switch (statusCode) {
		// Each branch sets all three indicators, because a reused row may still show the one from
		// its last record. 101 and any unlisted code show the progress bar.
		case 101:
			viewHolder.failedIcon.setVisibility(View.GONE);
			viewHolder.sentIcon.setVisibility(View.GONE);
			viewHolder.sendingProgress.setVisibility(View.VISIBLE);
			break;
		case 102:
		case 105:
			viewHolder.failedIcon.setVisibility(View.GONE);
			viewHolder.sentIcon.setVisibility(View.VISIBLE);
			viewHolder.sendingProgress.setVisibility(View.GONE);
			break;
		case 106:
			viewHolder.failedIcon
					.setImageResource(android.R.drawable.ic_delete);
			viewHolder.failedIcon.setVisibility(View.VISIBLE);
			viewHolder.sentIcon.setVisibility(View.GONE);
			viewHolder.sendingProgress.setVisibility(View.GONE);
			break;
		case 107:
			viewHolder.failedIcon
					.setImageResource(R.drawable.ic_clear_grey_24dp);
			viewHolder.failedIcon.setVisibility(View.VISIBLE);
			viewHolder.sentIcon.setVisibility(View.GONE);
			viewHolder.sendingProgress.setVisibility(View.GONE);
			break;
		default:
			viewHolder.failedIcon.setVisibility(View.GONE);
			viewHolder.sentIcon.setVisibility(View.GONE);
			viewHolder.sendingProgress.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the row itself; the tag set below is what
		// bindView reads.
		itemView = inflater.inflate(R.layout.item_list_weather_requests,
				parent, false);
		ViewHolder holder = new ViewHolder();
		holder.requestType = (StyleableTextView) itemView
				.findViewById(R.id.txt_item_list_weatherRequests_requestType);
		holder.location = (StyleableTextView) itemView
				.findViewById(R.id.txt_item_list_weatherRequests_location);
		holder.date = (StyleableTextView) itemView
				.findViewById(R.id.txt_item_list_weatherRequests_date);
		holder.sentIcon = (ImageView) itemView
				.findViewById(R.id.img_item_list_weatherRequests_sent);
		holder.failedIcon = (ImageView) itemView
				.findViewById(R.id.img_item_list_weatherRequest_failed);
		holder.sendingProgress = (ProgressBar) itemView
				.findViewById(R.id.progressBar_item_list_weatherRequests_sending);
		itemView.setTag(holder);
		return itemView;
	}
}
