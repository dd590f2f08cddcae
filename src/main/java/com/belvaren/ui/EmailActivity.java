/*
 * Shows four mail folders (inbox, outbox, drafts and a second outbox) through an action bar
 * drop-down, and keeps a CmClient bound while the activity is started. Fragments are created once
 * in onCreate and swapped into the container by list position. Once the client reports onReady,
 * pending email ids from EmailDao are requested and a repeated PDR setup is started.
 * onRequestUpdated turns request status codes into stored email statuses and, for some failures,
 * offers to requeue. onResponse stores incoming email.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.ArrayAdapter;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.EmailDao;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.EmailDraftsFragment;
import com.belvaren.ui.fragment.EmailInboxFragment;
import com.belvaren.ui.fragment.EmailOutboxFragment;
import com.belvaren.ui.fragment.EmailOutboxFragment2;

import java.util.ArrayList;
import java.util.Date;

public class EmailActivity extends WeatherBaseActivity implements
ActionBar.OnNavigationListener, CmCallback {

	private static final String TAG = EmailActivity.class.getSimpleName();

	public static final int NAV_ITEM_INBOX = 1;

	private static final String KEY_SELECTED_NAV_ITEM = "selected_navigation_item";

	// Keep different fragments cached. No point in creating a new one each time
	private EmailInboxFragment inboxFragment;
	private EmailOutboxFragment outboxFragment;
	private EmailDraftsFragment draftsFragment;
	private EmailOutboxFragment2 outboxFragment2;

	private CmClient cmClient;
	private Context context;
	/**
	 * Kept from onCreate until onPostResume so the saved folder can be picked once the list
	 * navigation exists.
	 */
	private Bundle savedState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		this.setContentView(R.layout.activity_email);

		this.context = this;

		inboxFragment = new EmailInboxFragment();
		outboxFragment = new EmailOutboxFragment();
		draftsFragment = new EmailDraftsFragment();
		outboxFragment2 = new EmailOutboxFragment2();

		// Create the client bound to this activity
		cmClient = new CmClient(this, 1, this);

		this.savedState = savedInstanceState;
	}

	@Override
	public void onStart() {
		super.onStart();

		// start connection to CM
		if (this.cmClient != null && !cmClient.isConnectedToService()) {
			cmClient.bindService();
		}
	}

	@Override
	public void onStop() {
		// stop connection to CM
		if (cmClient != null && cmClient.isConnectedToService()) {
			cmClient.disconnect();
		}

		super.onStop();
	}

	public void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Entries come from R.array.array_email_navList; their order must match the positions
		// handled in onNavigationItemSelected.
		getSupportActionBar().setListNavigationCallbacks(
				new ArrayAdapter<String>(this, R.layout.clsa_spinner_item,
						android.R.id.text1,
						getResources().getStringArray(R.array.array_email_navList)),
						this);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		if (savedState != null
				&& savedState.containsKey(KEY_SELECTED_NAV_ITEM)) {
			// Restores the folder chosen before recreation; changing the selection calls
			// onNavigationItemSelected, which swaps the fragment in.
			getSupportActionBar().setSelectedNavigationItem(savedState.getInt(KEY_SELECTED_NAV_ITEM));
		}
		// Cleared so later resumes keep the user's current choice.
		savedState = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_SELECTED_NAV_ITEM, getSupportActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		menu.findItem(R.id.menuItem_home_settings).setVisible(false);
		menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
		// The counter item is shown only if the counter setting is on; it is off when the
		// preference was never written.
		SharedPreferences pref = this.getSharedPreferences("counter_shared_preferences", 0);
		menu.findItem(R.id.menu_counter).setVisible(pref.getBoolean("settings_counter_user_preference", false));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_counter:
			startActivity(new Intent(this, CounterActivity.class));
			// The counter screen is started, and the handled result still comes from the base
			// class.
			handled = super.onOptionsItemSelected(item);
			break;
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean handled = true;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		switch (itemPosition) {
		case 0:
			transaction.replace(R.id.root_activity_email,
					inboxFragment);
			transaction.commit();
			break;
		case 1:
			transaction.replace(R.id.root_activity_email,
					outboxFragment);
			transaction.commit();
			break;
		case 2:
			transaction.replace(R.id.root_activity_email,
					draftsFragment);
			transaction.commit();
			break;
		case 3:
			transaction.replace(R.id.root_activity_email, outboxFragment2);
			transaction.commit();
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	public void cancelRequest(final Long cmId) {
		Logger.debug(TAG, "Cancelling request " + cmId);

		if (cmClient != null) {
			cmClient.cancelRequest(cmId);
		}
	}

	@Override
	public void onReady() {
		// Only runs once the service is ready; an empty or null list sends no id request, but the
		// PDR setup is always requested.
		ArrayList<Long> pids = EmailDao.getPendingCmIds(this);

		if (pids != null && pids.size() > 0) {
			cmClient.requestEmailIds(pids);
		}

		cmClient.requestRepeatedPdrSetup();
	}

	@Override
	public void onCmDisconnected() {
	}

	@Override
	public void onDeviceConnected(int rssi, BluetoothDevice device) {
	}

	@Override
	public void onServiceStatus(int signalState, int serviceState) {
	}

	@Override
	public void onOperatingStatus(int rssi, int total, BluetoothDevice device) {
	}

	@Override
	public void onLocationReport(boolean configured, String path, String platform, int rate, float temp,
			Date date, int rtcAlarmStatus, boolean reset) {
	}

	@Override
	public void onMessage(int promptError, String errorDescription) {
	}

	@Override
	public void onRequestUpdated(long request, long moRequest, int status, int errorCode,
			String IMEI, int mobileMsgId) {
		Logger.debug(TAG, "Status for request: " + moRequest
				+ " client id: " + request + " status: " + status);

		// Update status first
		if (status == 0) {
			EmailDao.updateStatusByClient(this, request, moRequest,
					2);
		} else if (status == 1) {
			EmailDao.updateStatusByClient(this, request, moRequest,
					3);
		} else if (status == 4) {
			EmailDao.updateStatusByClient(this, request, moRequest,
					5);
		} else if (status == 2 && !("Eform size over 2kb".equals(IMEI))) {
			if (errorCode == 6 || errorCode == 8 || errorCode == 7
					|| errorCode == 9) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.form_submission_failure_dialog_title);

				// The IMEI argument is used as the dialog's message text.
				builder.setMessage(IMEI).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(
						R.string.form_submission_failure_dialog_negative,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton(
								R.string.form_submission_failure_dialog_positive,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Retry puts the request back in the queue and resets its
										// submission result to 0.
										ContentGateway.requeueRequest(getApplicationContext(), moRequest);
										SubmissionStore.updateSubmissionResult(
												EmailActivity.this, request, moRequest,
												0, null);
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				// Any exception from show() is caught and ignored, so no dialog appears and the
				// callback still returns.
				try {
					alert.show();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onResponse(EmailMessage emailResponse) {
		// Each response is stored as a new Message2 with status 0 and the time of receipt.
		com.belvaren.data.contact.Message2 m = new com.belvaren.data.contact.Message2(
				emailResponse.getTo(), emailResponse.getCc(),
				emailResponse.getFrom(), emailResponse.getSubject(),
				emailResponse.getBody(), 0, new Date());
		EmailDao.insertEmail(this, m);
	}

	@Override
	public void onWeatherForecastReceived(long responseId, String responseJson) {

	}

	@Override
	public void onTransferActivity(int status) {

	}

	@Override
	public void onMarlinWeatherReceived(int oec) {
	}

	@Override
	public void onUpdateFileReceived(String m) {
	}

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode m) {
	}

	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode m) {
	}

	@Override
	public void onRepeatedPdrStatus(boolean c, int s) {
	}

}
