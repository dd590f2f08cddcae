/*
 * Shows the app's version name, prefixed with "v", and a labelled version code, both read through
 * DeviceInfoUtil from the hosting activity when the view is created.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

public class AboutFragment extends com.actionbarsherlock.app.SherlockFragment {

	private static final String TAG = AboutFragment.class.getSimpleName();

	private View rootView;

	private StyleableTextView versionView;
	private StyleableTextView packageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_about, null);

		// initialise views and objects
		versionView = (StyleableTextView) rootView
				.findViewById(R.id.txt_about_versionName);
		packageView = (StyleableTextView) rootView
				.findViewById(R.id.txt_about_package);

		// fill views with data
		versionView.setText("v" + DeviceInfoUtil.getVersionName(getSherlockActivity()));
		// The label comes from the about_package string resource, but the value printed after it
		// is the version code.
		packageView.setText(getString(R.string.about_package)+ ": " + DeviceInfoUtil.getVersionCode(getSherlockActivity()));

		return rootView;
	}
}
