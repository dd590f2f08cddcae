/*
 * Runs without a layout, raising a sample counter kept in shared preferences and returning it in a
 * "value" extra before finishing at once. The counter restarts at 1 when the stored date falls in
 * an earlier year than today. For example, a stored 5 from the same year gives 6, while a stored 5
 * from an earlier year gives 1.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.belvaren.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TestActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences prefs = this.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		final SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		int lastSampleNumber= prefs.getInt("LIBERIA_SQ",0);
		// Defaults to today's date, so on the first run the year matches and the count goes from 0
		// to 1.
		String lastSampleDate=prefs.getString("LIBERIA_SQ_DATE",sdf.format(cal.getTime()));
		SharedPreferences.Editor  editor=prefs.edit();

		// Holds the stored date's year. It starts at the current year, so a parse failure counts
		// as the same year and the counter increments.
		int oldMonth=cal.get(Calendar.YEAR);
		try {
			Calendar test_cal = Calendar.getInstance();
			test_cal.setTime(sdf.parse(lastSampleDate));
			oldMonth=test_cal.get(Calendar.YEAR);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Log.i("LT","old Month "+oldMonth+":Actual "+cal.get(Calendar.YEAR));
		if(oldMonth<cal.get(Calendar.YEAR)){
			editor.putInt("LIBERIA_SQ",1);
		}else{
			editor.putInt("LIBERIA_SQ",lastSampleNumber+1);
		}
		editor.putString("LIBERIA_SQ_DATE",sdf.format(cal.getTime()));
		// commit writes synchronously, so the read below returns the value just stored.
		editor.commit();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("value",prefs.getInt("LIBERIA_SQ",0));
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}
}
