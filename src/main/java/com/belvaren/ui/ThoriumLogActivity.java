package com.belvaren.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.b.f;
import com.belvaren.demo.R;

/**
 * Shows a fixed log layout with Up navigation.
 */
public class ThoriumLogActivity extends WeatherBaseActivity {

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCancelFilters();
		setContentView(R.layout.activity_thoriumlog);
		context = this;
	}

	/** Handling the Home and Back Click */
	public void onCancelFilters()
	{
		m().c(true);
	}

	@Override
	public boolean a(f item)
	{
		// The home id navigates up to the parent activity and returns true; every other item goes
		// to the superclass.
		switch (item.e()) {
		// Respond to the action bar's Back/Up button
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			return super.a(item);
		}
		return true;
	}
}
