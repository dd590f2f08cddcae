/*
 * Shows a splash logo chosen by build and device type, then routes to HomeActivity or
 * RegistrationActivity. onResume posts a delayed navigation message and onPause removes it, so
 * leaving the screen cancels navigation and each return restarts the two-second wait. When the
 * handler fires on Android M or later, onCancelFilters collects missing permissions and either
 * shows a rationale dialog or requests them, returning false so the handler does nothing more.
 * onRequestPermissionsResult then re-runs the same check and navigates itself once nothing is
 * missing. The permissionDialogAllowed flag is shared by the check and the dialog so that only one
 * rationale dialog is open at a time.
 */
package com.belvaren.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvaren.demo.R;
import com.belvaren.AppConstants;
import com.belvaren.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashscreenActivity extends WeatherBaseActivity {
	private static final String TAG = SplashscreenActivity.class.getSimpleName();
	/**
	 * The handler acts only on this message value; onResume posts it and onPause removes it.
	 */
	private static final int MSG_NAVIGATE = 1;
	/**
	 * Matched in onRequestPermissionsResult; results with other codes go to super and still reach
	 * the re-check there.
	 */
	private static final int REQUEST_PERMISSIONS = 1234;
	private static final int SPLASH_DELAY_MS = 2000; // 2000 ms = 2 second delay

	private Context context;
	private SplashHandler splashHandler;
	private SharedPreferences prefs;
	/**
	 * True while a rationale dialog may be shown. showPermissionRationale clears it and the
	 * dialog's OK button sets it again, so checks made while a dialog is open just return false.
	 */
	private boolean permissionDialogAllowed;
	/**
	 * List order decides request order, but the dialog text always lists storage before location.
	 */
	private static final List<String> REQUIRED_PERMISSIONS = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

	/**
	 * Created in onCreate with no looper argument, so it binds to the main thread's looper and
	 * handleMessage runs on the UI thread.
	 */
	private class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
            case MSG_NAVIGATE:
                // Starts true so that devices below M, where permissions are granted at install
                // time, skip the check.
                boolean habetAllPermissions = true;
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            	// A false result means a dialog or request is pending; navigation then happens
	            	// in onRequestPermissionsResult rather than here.
	            	habetAllPermissions = onCancelFilters();
	            }
	            if (habetAllPermissions) {

                // With avoidRegistration set, the app goes straight to Home and Bluetooth is left
                // untouched.
                if (getResources().getBoolean(R.bool.avoidRegistration)) {
                    Intent navigateIntent = new Intent(context, HomeActivity.class);
                    startActivity(navigateIntent);
                } else {
                    // A missing key reads as false, so a fresh install goes to registration.
                    if (prefs.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", Boolean.FALSE)) {

                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	                    // Bluetooth is switched on for every non-Ix device that has an adapter,
	                    // whether or not registration is complete.
	                    if (!DeviceInfoUtil.isIxDevice() && mBluetoothAdapter != null) {
		                    if (!mBluetoothAdapter.isEnabled()) {
			                    // enable() does not wait for the adapter to come on, so the toast
			                    // reports the request rather than a confirmed state.
			                    mBluetoothAdapter.enable();
			                    Toast.makeText(getApplicationContext(), "Bluetooth Has Been Enabled", Toast.LENGTH_SHORT).show();
		                    }
	                    }

                        Intent navigateIntent = new Intent(context, HomeActivity.class);
                        startActivity(navigateIntent);
                    } else {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	                    if (!DeviceInfoUtil.isIxDevice() && mBluetoothAdapter != null) {
		                    if (!mBluetoothAdapter.isEnabled()) {
			                    mBluetoothAdapter.enable();
			                    Toast.makeText(getApplicationContext(), "Bluetooth Has Been Enabled", Toast.LENGTH_SHORT).show();
		                    }
	                    }
                        Intent navigateIntent = new Intent(context, RegistrationActivity.class);
                        startActivity(navigateIntent);
                    }
                }
	            // Reached only when every permission is held; otherwise the activity stays open to
	            // receive the permission result. Finishing keeps the splash out of the back stack.
	            finish();
	            }
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Set before super.onCreate so the window is built with this theme.
		setTheme(R.style.Theme_Sherlock_NoActionBar);

		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.activity_splashscreen);
		ImageView splashLogo = (ImageView) findViewById(R.id.image_splash);
		// The Marlin build is tested first, so a device that is both a Marlin build and an Ix
		// device shows logo2.
		if (DeviceInfoUtil.isMarlinBuild()) {
			splashLogo.setImageResource(R.drawable.img_splash_logo2);
		} else if (DeviceInfoUtil.isIxDevice()) {
			splashLogo.setImageResource(R.drawable.img_splash_logo_thoriumx);
		} else {
			splashLogo.setImageResource(R.drawable.img_splash_logo);
		}

		splashHandler = new SplashHandler();
		// isRegistrationComplete reads this same preferences file through the application context.
		prefs = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		// Starts true so the first check is allowed to show a rationale dialog.
		permissionDialogAllowed = true;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored unless isNonRegulatoryVersion is true, so the user has to wait for
		// navigation.
		if (getResources().getBoolean(R.bool.isNonRegulatoryVersion))
		    super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Without this, the pending message could navigate while the screen is in the background.
		splashHandler.removeMessages(MSG_NAVIGATE);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Because onPause removes any earlier message, at most one is pending. For example, if the
		// user leaves after one second and comes back, navigation happens two seconds after the
		// return.
		Message navigate = new Message();
		navigate.what = MSG_NAVIGATE;
		splashHandler.sendMessageDelayed(navigate, SPLASH_DELAY_MS);
		super.onResume();
	}

	/**
	 * Returns true on pre-M devices or when nothing is missing. It returns false after showing a
	 * dialog, requesting permissions, or finding a dialog already open. For example, with location
	 * granted and storage missing, requiredPermissions is [storage] and the text gets only the
	 * storage line.
	 */
	private boolean onCancelFilters() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> requiredPermissions = new ArrayList<>();
			// The header is built first; a bullet line is appended below for each permission that
			// is missing.
			String dialogText = getString(R.string.allow_permission_message) + "\n";

			for (int i = 0; i < REQUIRED_PERMISSIONS.size(); i++) {
				if (!isPermissionGranted(REQUIRED_PERMISSIONS.get(i))) {
					requiredPermissions.add(REQUIRED_PERMISSIONS.get(i));
				}
			}
			if (requiredPermissions.size() > 0) {
				if (requiredPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					dialogText += "\n\t\t* " + getString(R.string.storage_permission_request);
				}
				if (requiredPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
					dialogText += "\n\t\t* " + getString(R.string.location_permission_request);
				}

				// The loop stops at the first permission that needs a rationale. That dialog's OK
				// button requests only that one permission, and the rest are asked for by a later
				// pass of the check.
				for (int i = 0; i < requiredPermissions.size(); i++) {
					final String permission = requiredPermissions.get(i);
					// True once the user has denied the permission without choosing never to be
					// asked again.
					if (shouldShowRequestPermissionRationale(permission)) {
						if (permissionDialogAllowed) {
							showPermissionRationale(dialogText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									permissionDialogAllowed = true;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(new String[] { permission }, REQUEST_PERMISSIONS);
									}
								}
							});
						}
						// Returns false even when the dialog was skipped because one is already
						// open.
						return false;
					}
				}
				// No rationale is needed here, so all missing permissions are requested together
				// and the answer arrives in onRequestPermissionsResult.
				requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]),
						REQUEST_PERMISSIONS);
				return false;
			}
		}
		return true;
	}

	private boolean isPermissionGranted(String permission) {
		// The version test short-circuits so checkSelfPermission, which needs API 23, is never
		// called on older devices.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				boolean permissionGranted = true;
				// An empty grantResults, as when a request is cancelled, skips this loop and
				// leaves permissionGranted true, so the re-check below asks again.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
				// After any denial the splash just waits; only a later onResume posts a new
				// navigation attempt.
				if (!permissionGranted) {
					Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Checks again after every result with no denial. If anything is still missing it asks again and stays
		// here; once all are granted it navigates directly rather than waiting for the handler.
		if (onCancelFilters()) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Unlike the handler, this condition does not depend on registration, but it still
			// skips Bluetooth when avoidRegistration is set.
			if (mBluetoothAdapter != null && !DeviceInfoUtil.isIxDevice()
					&& !getResources().getBoolean(R.bool.avoidRegistration)
					&& !mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
				Toast.makeText(getApplicationContext(), "Bluetooth Has Been Enabled",
						Toast.LENGTH_SHORT).show();
			}
			// Under avoidRegistration this is true, so the user is sent to Home.
			if (isRegistrationComplete()) {
				Intent navigateIntent = new Intent(context, HomeActivity.class);
				startActivity(navigateIntent);
			} else {
				Intent navigateIntent = new Intent(context, RegistrationActivity.class);
				startActivity(navigateIntent);
			}
			finish();
		}
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it and resets the flag through the
	 * listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setTitle("Permissions")
				.setPositiveButton(getResources().getString(R.string.ok), onClickListener)
				.setCancelable(false)
				.create()
				.show();
		permissionDialogAllowed = false;
	}

	/**
	 * Reads the same file and key as the handler, so both navigation paths make the same choice.
	 */
	private boolean isRegistrationComplete() {
		if (getResources().getBoolean(R.bool.avoidRegistration)) {
			return true;
		}

		return getApplicationContext()
				.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
				.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false);
	}
}
