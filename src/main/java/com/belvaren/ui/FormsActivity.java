/*
 * Lists, drafts, submitted forms and a vessel declaration in fragments chosen from an action bar
 * dropdown, and sends filled-in forms through a CmClient while recording each send in
 * SubmissionStore. onCreate builds the fragments, starts a DiskSyncTask whose SyncComplete
 * callback tells two fragments the forms are ready, and binds the CmClient; its onReady callback
 * requests pending statuses and starts a scheduler that resends unsent forms. A REQUEST_FORM
 * result sets isSendingForm, runs SubmitFormTask in the background and later shows a satellite
 * dialog. onRequestUpdated records each status change and can offer to requeue a failed send. The
 * isSendingForm and canCommitFragments flags, together with savedState, carry dialog and
 * navigation state across pause, state saving and resume.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.ArrayMapHelper;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.ConfirmDialogFragment;
import com.belvaren.ui.fragment.DraftFormsFragment;
import com.belvaren.ui.fragment.FormsListFragment;
import com.belvaren.ui.fragment.SubmittedFormsFragment;
import com.belvaren.ui.fragment.VesselDeclarationFragment;
import com.belvaren.util.DeviceInfoUtil;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.listeners.DiskSyncListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;

public class FormsActivity extends WeatherBaseActivity implements
		ActionBar.OnNavigationListener, CmCallback,
		FormsListFragment.FormLoadingListener, DiskSyncListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back once in onPostResume.
	 */
	private static final String SELECTED_NAV_ITEM_KEY = "selected_navigation_item";
	private static final String IS_SENDING_FORM_KEY = "isSendingFormSpinner";
	/**
	 * The only request code that onActivityResult reacts to.
	 */
	public static final int REQUEST_FORM = 1;
	public static final int REQUEST_CODE_A = 201;
	public static final int REQUEST_CODE_B = 202;
	private static final String TAG = FormsActivity.class.getSimpleName();
	private FormsListFragment formListFragment;
	private SubmittedFormsFragment submittedFormsFragment;
	private SaveProgressDialogFragment saveDialogFragment;
	private ConfirmDialogFragment exitDialogFragment;
	/**
	 * Holds the bundle from onCreate until onPostResume applies it and sets it to null, so the
	 * restore happens once per creation.
	 */
	private Bundle savedState;
	/**
	 * False between onSaveInstanceState and onPostResume; onNavigationItemSelected refuses
	 * fragment transactions in that window because committing after state has been saved throws an
	 * IllegalStateException.
	 */
	private boolean canCommitFragments;
	private SharedPreferences preferences;
	private ScheduledExecutorService scheduler;
	private Handler handler;
	private Runnable checkSpaceRunnable;
	/**
	 * Set when a form result arrives and saved with the instance state; onResume and onPostResume
	 * show the save dialog when it is true, and showSaveDialog clears it so the dialog is not
	 * shown twice.
	 */
	private boolean isSendingForm;
	private CmClient submissionManager;
	private AlertDialog satelliteAvailableDialog;
	private AlertDialog satelliteUnavailableDialog;
	/**
	 * Updated by onOperatingStatus (true only when transError is 0) and read by SubmitFormTask to
	 * choose which dialog to show.
	 */
	private boolean satelliteAvailable = false;
	/**
	 * Label for the form's communication strategy, set in processSubmittedForm and used only as an
	 * analytics attribute.
	 */
	String communicationStrategy;

	private DraftFormsFragment draftsFragment;
	private VesselDeclarationFragment declarationFragment;
	/**
	 * Value of "Draft" from formconfig.properties; when it is "hidden" the drafts entry is removed
	 * from the dropdown and onNavigationItemSelected shifts positions to match.
	 */
	private String draftSetting;
	private ConfigPropertyReader configLoader;

	/* Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before any navigation callback, because it reads draftSetting, which
		// onNavigationItemSelected uses to map positions.
		setupNavigation();
		setContentView(R.layout.activity_forms);

		// Create the different fragments
		formListFragment = new FormsListFragment();
		draftsFragment = new DraftFormsFragment();
		submittedFormsFragment = new SubmittedFormsFragment();
		declarationFragment = new VesselDeclarationFragment();

		/*
		 * setup the config property reader and sync the forms on disk
		 */
		configLoader = new ConfigPropertyReader(this);
		// Runs asynchronously; its SyncComplete callback uses formListFragment and
		// declarationFragment, which is why they are created above.
		DiskSyncTask task = new DiskSyncTask(this);
		task.setDiskSyncListener(this);
		task.execute(new Void[0]);

		// Setup preferences
		preferences = this
				.getSharedPreferences(
						"shared_preferences",
						AppConstants.SDK_FLAGS);
		// Created on the main thread, so checkSpaceRunnable and the delayed runnables posted here
		// run on the UI thread.
		handler = new Handler();

		// Pressing OK finishes the activity; checkSpaceRunnable shows this dialog.
		exitDialogFragment = new ConfirmDialogFragment(
				getString(R.string.forms_update_exit_message),
				getString(R.string.ok), -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finish();
					}
				});

		// Polls the update directory every 30 seconds while the activity is resumed. It shows the
		// exit dialog and stops polling only when the directory holds more entries than .zone
		// files. For example, 3 entries with 2 .zone files gives 3 > 2, so the dialog is shown; 2
		// entries that are both .zone files gives 2 > 2 false, so it polls again.
		checkSpaceRunnable = new Runnable() {
			@Override
			public void run() {
				boolean continueWork = false;
				File formDir = new File(AppConstants.ODK_UPDATE_DIR);
				if (formDir.exists()) {
					String[] list = formDir.list();
					int zoneFiles = countZoneFiles();
					if (list != null && list.length > 0 + zoneFiles) {
						continueWork = true;
					}
				}
				if (continueWork) {
					exitDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
				} else {
					handler.postDelayed(checkSpaceRunnable, 30000L);
				}
			}
		};

		// Setup the submission manager
		submissionManager = new CmClient(this, 2, this);
		// Binding starts the connection to the service; the CmCallback methods below, onReady
		// among them, are how the client reports back to this activity.
		submissionManager.bindService();
		EventBus.getDefault().register(this); // Register to receive events
											// published by the EventBus
											// Library

		savedState = savedInstanceState;
		// Fragment commits are allowed from creation until the first onSaveInstanceState.
		canCommitFragments = true;
	}

	/**
	 * Counts directory entries whose names end in ".zone"; returns 0 when the directory is missing
	 * or cannot be listed, because listFiles then returns null.
	 */
	private int countZoneFiles() {
		int zoneFilesFound = 0;
		File zf = new File(AppConstants.ODK_UPDATE_DIR);
		if (zf.listFiles() != null) {
			File[] lst = zf.listFiles();
			for (File f : lst) {
				if (f.getName().endsWith(".zone")) {
					zoneFilesFound++;
				}
			}
		}
		return zoneFilesFound;
	}

	@Override
	public void onDestroy() {
		// dismissDialogs keeps isSendingForm as it was; only the dialogs go away.
		dismissDialogs();
		if (scheduler != null) {
			// Stops the periodic resend of unsent forms started in onReady.
			scheduler.shutdownNow();
		}
		// Unregister for the event bus
		EventBus.getDefault().unregister(this);
		if (submissionManager != null) {
			submissionManager.release();
			// Set to null so callbacks and scheduled tasks that check for null skip the released
			// client.
			submissionManager = null;
		}
		Logger.logDaily(TAG, "onDestroy", true);
		super.onDestroy();
	}

	/**
	 * EventBus calls this for the FormEvent that the 10-second fallback in onActivityResult posts
	 * from the main-thread handler, so the dialog is dismissed on the UI thread.
	 */
	public void onEvent(FormEvent event) {
		// Posted some time after a form returned from ODK
		dismissSaveDialog();
	}

	@Override
	public void onCancelFilters() {
		// Once the filters have been canceled, try to remove any duplicate form
		// entries to prevent further issues
		SubmissionStore.removeDuplicateForms(getApplicationContext());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(TAG, "In onActivityResult: " + requestCode + " "
				+ resultCode);

		// Only REQUEST_FORM results are handled, and within them only RESULT_FIRST_USER or 4; any
		// other combination changes nothing.
		switch (requestCode) {
		case REQUEST_FORM: {
			switch (resultCode) {
			case Activity.RESULT_FIRST_USER:
			case 4:
				// The save dialog is not shown here; onResume, which runs after onActivityResult
				// when the user returns, sees this flag and shows it.
				isSendingForm = true;
				// This is a fallback. The save dialog is dismissed after 10 seconds even if no
				// transfer progress arrives. onRequestUpdated dismisses it earlier if progress
				// does arrive.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new FormEvent());
					}
				}, 10000L);
				// ODK returned from a form with data, process it
				(new SubmitFormTask()).execute(data);
				break;
			}
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.logDaily(TAG, "onBackPressed", true);
	}

	public void setupNavigation() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// The strings are copied into an ArrayList because a list from Arrays.asList has a fixed
		// size, and the adapter.remove calls below would then throw UnsupportedOperationException.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, R.layout.clsa_spinner_item, android.R.id.text1,
				new ArrayList<String>(
						Arrays.asList(getResources().getStringArray(
								R.array.array_forms_navList))));
		
		configLoader = new ConfigPropertyReader(this);
		Properties usedProperties = configLoader.loadFromFile("formconfig.properties");

		draftSetting = usedProperties.getProperty("Draft");
		if (draftSetting != null && draftSetting.equals("hidden")) {
			adapter.remove(getResources().getString(R.string.forms_drafts));
			adapter.notifyDataSetChanged();
		}
		
		// The default of "visible" means only an explicit "hidden" removes the declaration entry.
		// It is the last entry, so removing it does not shift the positions of the others.
		String mproSetting = usedProperties
				.getProperty("MPROActivities", "visible");
		if (mproSetting != null && mproSetting.equals("hidden")) {
			adapter.remove(getResources().getString(
					R.string.forms_declaration));
			adapter.notifyDataSetChanged();
		}
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		canCommitFragments = true;

		// Restores the dropdown selection and the pending save dialog after a recreation;
		// savedState is set to null afterwards so later resumes do not apply it again.
		if (savedState != null) {
			// Restore the selected item in the action bar spinner
			if (savedState.containsKey(SELECTED_NAV_ITEM_KEY)) {
				getSupportActionBar().setSelectedNavigationItem(savedState.getInt(SELECTED_NAV_ITEM_KEY));
			}
			// Show the sending form dialog again if a form was being sent
			if (savedState.containsKey(IS_SENDING_FORM_KEY)) {
				if (savedState.getBoolean(IS_SENDING_FORM_KEY)) {
					showSaveDialog();
				}
			}
			savedState = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Cleared before the state is written so that navigation callbacks from now on are
		// rejected until onPostResume.
		canCommitFragments = false;
		outState.putInt(SELECTED_NAV_ITEM_KEY, getSupportActionBar().getSelectedNavigationIndex());
		outState.putBoolean(IS_SENDING_FORM_KEY, isSendingForm);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		menu.findItem(R.id.menuItem_home_settings).setVisible(false);
		menu.findItem(R.id.menuItem_refresh_email).setVisible(false);

		// Read each time the menu is built; onResume invalidates the menu, so a change made in
		// CounterActivity shows when the user comes back.
		SharedPreferences prefs = getSharedPreferences(
				"counter_shared_preferences", 0);
		boolean displayCounter = prefs.getBoolean("settings_counter_user_preference",
				false);

		menu.findItem(R.id.menu_counter).setVisible(displayCounter);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;

		// Starts CounterActivity and then falls through, so the superclass still receives the item
		// and its return value is used.
		case R.id.menu_counter:
			Intent settingsIntent = new Intent(this, CounterActivity.class);
			startActivity(settingsIntent);
			/* fall through */
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Action bar spinner navigation selection changed
		boolean handled = true;
		if (canCommitFragments) {
			int index = itemPosition;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
			
			
			// With drafts hidden the list is forms, submitted, declaration, so position 0 stays 0,
			// position 1 becomes 2 (submitted) and position 2 becomes 3 (declaration).
			if (draftSetting != null && draftSetting.equals("hidden")) {
				if (itemPosition > 0) {
					index = itemPosition + 1;
				}
			}

			switch (index) {
			case 0:
				ft.replace(R.id.root_activity_forms, formListFragment);
				ft.commit();
				break;
			case 1:
				ft.replace(R.id.root_activity_forms, draftsFragment);
				ft.commit();
				break;
			case 2:
				ft.replace(R.id.root_activity_forms, submittedFormsFragment);
				ft.commit();
				break;
			case 3:
				ft.replace(R.id.root_activity_forms, declarationFragment);
				ft.commit();
				break;
			// A position with no matching fragment is reported as not handled.
			default:
				handled = false;
				break;
			}
		} else {
			Logger.debug(TAG,
					"After onSaveInstanceState. Fragment commit not allowed");
			handled = false;
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		invalidateOptionsMenu();

		if (isSendingForm) {
			// Bring up the progress dialog if the user returned to the activity
			// and ODK is still processing the form
			showSaveDialog();
		}

		// Starts the update-directory polling each time the activity resumes; onPause removes it.
		handler.post(checkSpaceRunnable);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(checkSpaceRunnable);
		dismissDialogs();
		// Disconnects only when the client exists and is connected; the full release happens in
		// onDestroy.
		if (submissionManager != null && submissionManager.isConnectedToService()) {
			submissionManager.disconnect();
		}
		super.onPause();
	}

	public void cancelRequest(Long id) {
		Logger.debug(TAG, "Cancelling request " + id);
		if (submissionManager != null) {
			submissionManager.cancelRequest(id);
		}
	}

	/**
	 * Asks the client for the status of requests still pending in SubmissionStore and for the
	 * transfer status. It then starts the resend scheduler at most once, because scheduler stays
	 * non-null until onDestroy. The first resend runs 20 seconds later and then every 600 seconds
	 * on a pool thread, not the UI thread.
	 */
	@Override
	public void onReady() {
		// Request status for pending requests
		ArrayList<Long> requestIds = SubmissionStore
				.getPendingCmRequestIds(this);
		if (requestIds != null && requestIds.size() > 0) {
			submissionManager.requestEmailIds(requestIds);
		}
		// Ask for transfer status
		submissionManager.requestTransferStatus();

		// Start the scheduler if it is not already running
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(1);
			scheduler
					.scheduleAtFixedRate(
							new Runnable() {
								public void run() {
									submitUnsubmittedForms();
								}
							},
							20L,
							600L,
							TimeUnit.SECONDS);
		}
	}

	/**
	 * For each unsent submission, looks up its form instance by form id, resolves the processing
	 * file path and sends the form again with the submission's stored client request id. A new id
	 * is created only in processSubmittedForm. The cursor is closed in the finally block even if a
	 * read fails.
	 */
	private void submitUnsubmittedForms() {

		ArrayList<FormSubmission> submissions = SubmissionStore
				.getUnsentSubmissions(this);
		if (submissions != null) {
			Logger.debug(TAG, "Number of unsubmitted form : " + submissions.size());
			for (FormSubmission formSubmission : submissions) {
				// Get details of form from instance provider, including the
				// file location of the saved full xml file
				Cursor cursor = getContentResolver()
						.query(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
								new String[] { "instanceFilePath",
										"clsaFormType", "communication_strategy",
										"clsaProcessingFile", "clsaversion" },
										"_id = ?",
										new String[] { Long.toString(formSubmission.getFormId()) }, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						String instanceFilePath = cursor.getString(cursor
								.getColumnIndex("instanceFilePath"));
						String processingFilePath = cursor
								.getString(cursor
										.getColumnIndex("clsaProcessingFile"));
						// An empty stored path means no processing file; any other path is
						// resolved against Collect.FORMS_PATH.
						if (processingFilePath != null) {
							if (processingFilePath.length() == 0) {
								processingFilePath = null;
							} else {
								processingFilePath = (new File(
										Collect.FORMS_PATH, processingFilePath))
										.getAbsolutePath();
							}
						}

						// A clsaFormType of 1 marks the form as CLSA; any other value is sent as
						// non-CLSA.
						boolean isCLSA = cursor
								.getInt(cursor
										.getColumnIndex("clsaFormType")) == 1;
						int com_stratergy = cursor
								.getInt(cursor
										.getColumnIndex("communication_strategy"));
						int clsaVersion = cursor
								.getInt(cursor
										.getColumnIndex("clsaversion"));
						// Missing registration values are sent as empty strings.
						String thoriumId = preferences
								.getString(
										"SHARED_PREF_KEY_REGISTRATION_THORIUMID",
										"");
						String userEmail = preferences
								.getString(
										"SHARED_PREF_KEY_REGISTRATION_USEREMAIL",
										"");

						Logger.info(TAG, "Send unsubmitted form " + instanceFilePath);
						// onDestroy can set submissionManager to null while this runs on the
						// scheduler thread; the check skips the send in that case.
						if (submissionManager != null) {
							submissionManager.sendForm(formSubmission.getClientRequestId(),
									instanceFilePath, processingFilePath,
									isCLSA, com_stratergy, clsaVersion, thoriumId, userEmail);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}

	@Override
	public void onCmDisconnected() {

	}

	@Override
	public void onDeviceConnected(int ack, BluetoothDevice deviceInfo) {
	}


	@Override
	public void onServiceStatus(int channel, int level) {
	}

	@Override
	public void onOperatingStatus(int transError, int neverTrackedMins,
			BluetoothDevice deviceInfo) {
		Logger.debug(TAG, "Received status :" + transError + "," + neverTrackedMins);
		if (transError == 0) {
			satelliteAvailable = true;
		} else {
			satelliteAvailable = false;
		}
		// Whatever the status, the transfer status is requested again 120 seconds later, but only
		// if the client still exists and is connected at that moment.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Ask for transfer status
				if (submissionManager != null && submissionManager.isConnectedToService()) {
					submissionManager.requestTransferStatus();
				}
			}
		}, 120000L);
	}

	@Override
	public void onLocationReport(boolean success, String title, String description,
			int code, float speed, Date date, int direction, boolean validSysTime) {
		// Warns the user when the location report says the system time is not valid.
		if (!validSysTime) {
			Toast.makeText(this,
					"Your device date seems incorrect " + date
			, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onMessage(int messageId, String cookieID) {

	}

	/**
	 * Dismisses the save dialog and records the new status for the submission. When the status is
	 * 2 (shown as "failed" in FormStatusLogTask), the error code is 6, 7, 8 or 9 and checksum is
	 * not the size-limit text, it shows a dialog whose message is the checksum string. For
	 * example, nStatus 2 with errCode 7 shows the dialog, while errCode 5 only records the status.
	 */
	@Override
	public void onRequestUpdated(final long clientId, final long requestId, int nStatus,
			int transmitDuration, final String checksum, final int errCode) {
		Logger.logDaily(TAG, "Status for request: " + requestId +" client id: "+clientId + " status: " + nStatus, true);
		dismissSaveDialog();
		SubmissionStore.updateSubmissionResult(this, clientId, requestId, nStatus,
				checksum);

		if (nStatus == 2
				&& !"Eform size over 2kb".equals(checksum)
				&& (errCode == 6 || errCode == 8 || errCode == 7 || errCode == 9)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.form_submission_failure_dialog_title);
			builder.setMessage(checksum).setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton(
					R.string.form_submission_failure_dialog_negative,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
			.setPositiveButton(
					R.string.form_submission_failure_dialog_positive,
					new DialogInterface.OnClickListener() {
						// Requeues the request and resets the stored status to 0, which
						// FormStatusLogTask reports as pending.
						public void onClick(DialogInterface dialog,
								int id) {
							// Requeue the request and mark the submission
							// as pending again
							ContentGateway.requeueRequest(getApplicationContext(), requestId);
							SubmissionStore.updateSubmissionResult(
									FormsActivity.this, clientId, requestId, 0,
									null);
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			// Showing can fail when the activity window is no longer valid; the dialog is then
			// skipped.
			try {
				alert.show();
			} catch (Exception e) {
				// A failure to show the dialog is ignored
			}
		}
	}

	@Override
	public void onResponse(EmailMessage message) {
	}

	@Override
	public void onWeatherForecastReceived(long requestId, String filePath) {
	}

	@Override
	public void onTransferActivity(int sessionStatus) {

	}

	/**
	 * Called when DiskSyncTask finishes; both fragments were created in onCreate before the task
	 * started.
	 */
	@Override
	public void SyncComplete(String message) {
		formListFragment.signalFormsReady();
		declarationFragment.signalReady();
	}

	@Override
	public void onMarlinWeatherReceived(int errorCode) {
	}

	@Override
	public void onUpdateFileReceived(String errorMessage) {
	}

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode error) {
	}

	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode errorCode) {

	}

	@Override
	public void onRepeatedPdrStatus(boolean enabled, int state) {
	}

	/**
	 * Empty event class posted to dismiss the save progress dialog
	 */
	private class FormEvent {
	}

	/**
	 * Logs every form instance with its display name and status, plus the status of its
	 * submission. A status of 0 to 3 maps to pending, completed, failed or transferring, and
	 * "none" is logged when no submission row exists (status stays -1).
	 */
	private class FormStatusLogTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Cursor cursor = getContentResolver().query(
					InstanceProviderAPI.InstanceColumns.CONTENT_URI, null, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					int iformId = cursor.getInt(cursor
							.getColumnIndex("_id"));
					String formName = cursor
							.getString(cursor
									.getColumnIndex("displayName"));
					String formStatus = cursor
							.getString(cursor
									.getColumnIndex("status"));
					String message = "Status of form " + formName + " is "
							+ formStatus + " and submission status is ";

					Cursor submissionsCursor = getContentResolver().query(
							SubmissionStore.submissionsUri,
							new String[] { "SUBMISSIONS_STATUS" },
							"FORM_ID = ?",
							new String[] { String.valueOf(iformId) }, null);
					int sumissionStatus = -1;
					if (submissionsCursor != null
							&& submissionsCursor.getCount() > 0) {
						submissionsCursor.moveToFirst();
						// When several submission rows share the form id, the loop keeps the
						// status of the last row read.
						do {
							sumissionStatus = submissionsCursor
									.getInt(submissionsCursor
											.getColumnIndex("SUBMISSIONS_STATUS"));
						} while (submissionsCursor.moveToNext());
					}
					if (submissionsCursor != null) {
						submissionsCursor.close();
					}
					String strsumStatus = "none";
					switch (sumissionStatus) {
					case 0:
						strsumStatus = "pending";
						break;
					case 1:
						strsumStatus = "completed";
						break;
					case 2:
						strsumStatus = "failed";
						break;
					case 3:
						strsumStatus = "transferring";
						break;
					}
					message += strsumStatus;
					Logger.info(TAG, message);
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	/**
	 * onPreExecute builds both satellite dialogs on the UI thread, doInBackground looks up and
	 * sends the form, and onPostExecute shows one dialog chosen by satelliteAvailable as it is
	 * when the task finishes.
	 */
	private class SubmitFormTask extends AsyncTask<Intent, Void, Void> {
		@Override
		protected void onPreExecute() {

			AlertDialog.Builder buildernotavail = new AlertDialog.Builder(
					FormsActivity.this);
			AlertDialog.Builder builderavail = new AlertDialog.Builder(
					FormsActivity.this);
			buildernotavail
			.setTitle(
					getString(R.string.form_satellite_not_available_title))
					.setMessage(
							getString(R.string.form_satellite_not_available))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			builderavail
			.setTitle(
					getString(R.string.form_satellite_available_title))
					.setMessage(getString(R.string.form_satellite_available))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});

			satelliteUnavailableDialog = buildernotavail.create();
			satelliteAvailableDialog = builderavail.create();

		}


		@Override
		protected Void doInBackground(Intent... params) {
			return processSubmittedForm(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showSatelliteDialog(result);
		}

		protected void showSatelliteDialog(Void param) {
			// Skips showing while the activity is finishing; the null checks cover dialogs that
			// dismissDialogs cleared in the meantime.
			if (!isFinishing()) {
				if (!satelliteAvailable) {
					if (satelliteUnavailableDialog != null) {
						satelliteUnavailableDialog.show();
					}
				} else {
					if (satelliteAvailableDialog != null) {
						satelliteAvailableDialog.show();
					}
				}
			}
		}

		/**
		 * Reads the returned instance URI, resolves the form's files, runs the submission rules
		 * and, if the needed files exist, sends the form with a new client id. After a successful
		 * send it stores a FormSubmission and marks the instance "submitted"; a failed send or a
		 * missing file is only logged.
		 */
		protected Void processSubmittedForm(Intent... params) {
			Intent data = params[0];
			// Get the returned form instance data
			if (data != null && data.getData() != null) {
				Logger.logDaily(TAG, "Form submitted: " + data.getDataString(),
						true);
				// Get details of form from instance provider, including the
				// file location of the saved full xml file
				Cursor cursor = getContentResolver().query(
						data.getData(),
						new String[] { "instanceFilePath",
								"displayName",
								"_id",
								"clsaFormType",
								"communication_strategy",
								"clsaProcessingFile",
								"clsaversion" }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Index 3 is clsaFormType and index 0 is instanceFilePath, relying on the
					// order of the projection above.
					boolean isCLSA = cursor.getInt(3) == 1;
					File instanceFile = new File(cursor.getString(0));
					int com_stratergy = cursor
							.getInt(cursor
									.getColumnIndex("communication_strategy"));
					// The column is read as an int and widened to double for this sendForm call.
					double clsaVersion = cursor
							.getInt(cursor
									.getColumnIndex("clsaversion"));
					Logger.debug(
							TAG,
							"CLSA Strategy is ::  "
									+ cursor.getInt(cursor
											.getColumnIndex("communication_strategy")));
					Logger.debug(
							TAG,
							"CLSA version is ::  "
									+ cursor.getInt(cursor
											.getColumnIndex("clsaversion")));
					Logger.debug(TAG,
							"instance file path" + instanceFile.getAbsolutePath());
					String processingFilePath = cursor
							.getString(cursor
									.getColumnIndex("clsaProcessingFile"));
					Logger.debug(TAG, "processingFilePath" + processingFilePath);
					File processingFile = null;
					if (processingFilePath != null) {
						if (processingFilePath.length() == 0) {
							processingFilePath = null;
						} else {
							processingFile = new File(Collect.FORMS_PATH,
									processingFilePath);

							processingFilePath = processingFile
									.getAbsolutePath();
						}
					}
					// Run any rules that are part of the form
					Rules.executeSubmissionRules(processingFilePath,
							getApplicationContext());

					// When a processing file is named, it must exist; when none is named, only the
					// instance file is checked.
					if (processingFile != null && !processingFile.exists()) {
						Logger.error(TAG, "Form processing file missing: "
								+ processingFile.getAbsolutePath());
					} else if (instanceFile.exists()) {
						// Before sending, we need a unique client id
						long clientId = DeviceInfoUtil
								.incrementClientId(FormsActivity.this);
						final SharedPreferences prefs = getSharedPreferences(
								"shared_preferences",
								AppConstants.SDK_FLAGS);
						String thoriumId = prefs
								.getString(
										"SHARED_PREF_KEY_REGISTRATION_THORIUMID",
										"");
						String userEmail = prefs
								.getString(
										"SHARED_PREF_KEY_REGISTRATION_USEREMAIL",
										"");
						// Strategies 1 to 4 map to their labels; any other value leaves the field
						// with whatever label it held before.
						if (com_stratergy == 1) {
							communicationStrategy = "satellite";
						} else if (com_stratergy == 2) {
							communicationStrategy = "internet";
						} else if (com_stratergy == 3) {
							communicationStrategy = "satellite first";
						} else if (com_stratergy == 4) {
							communicationStrategy = "internet first";
						}

						// Send the form to CM
						CmClient manager = submissionManager;
						if (manager != null && manager.sendForm(clientId,
								instanceFile.getAbsolutePath(),
								processingFilePath, isCLSA, com_stratergy, clsaVersion, thoriumId, userEmail)) {

							Localytics.tagEvent("submit_form", ArrayMapHelper.zipToMap(new String[]{"form_type","TID"},new String[]{communicationStrategy, thoriumId}));
							Localytics.upload();

							// Column 2 is the instance _id and column 1 the display name, matching
							// the projection order.
							FormSubmission newSubmission = new FormSubmission(
									cursor.getLong(2), cursor.getString(1),
									clientId);
							SubmissionStore.insertSubmission(FormsActivity.this,
									newSubmission);
							// Mark the instance as submitted
							ContentValues values = new ContentValues();
							values.put("status",
									"submitted");
							getContentResolver().update(data.getData(), values,
									null, null);
						} else {
							Logger.error(TAG, "Error trying to send form!");
						}
					} else {
						Logger.error(TAG, "ODK instance file missing! "
								+ instanceFile.getAbsolutePath());
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} else {
				Logger.error(TAG,
						"ODK returned from processing a form with no form data!");
			}
			return null;
		}
	}

	/**
	 * Clears isSendingForm after showing, so a later onResume or onPostResume does not add the
	 * dialog again. The fragment is reused if it still exists and is added under the "SAVE_DIALOG"
	 * tag.
	 */
	private void showSaveDialog() {
		isSendingForm = false;
		if (saveDialogFragment == null) {
			saveDialogFragment = new SaveProgressDialogFragment();
		}
		saveDialogFragment.setCancelable(false);
		DeviceInfoUtil.replaceFragment(getSupportFragmentManager(),
				saveDialogFragment, "SAVE_DIALOG");
	}

	/**
	 * Does nothing when no dialog fragment exists; otherwise it clears the flag and drops the
	 * fragment so showSaveDialog creates a fresh one next time.
	 */
	private void dismissSaveDialog() {
		if (saveDialogFragment != null) {
			isSendingForm = false;
			saveDialogFragment.dismiss();
			saveDialogFragment = null;
		}
	}

	/**
	 * Keeps isSendingForm across the dismissal, so a pause that removes the save dialog still lets
	 * onResume show it again. The satellite dialogs are dropped for good.
	 */
	private void dismissDialogs() {
		boolean restoreSendingFormState = isSendingForm;
		dismissSaveDialog();
		isSendingForm = restoreSendingFormState;

		if (satelliteUnavailableDialog != null) {
			satelliteUnavailableDialog.dismiss();
			satelliteUnavailableDialog = null;
		}
		if (satelliteAvailableDialog != null) {
			satelliteAvailableDialog.dismiss();
			satelliteAvailableDialog = null;
		}
	}

	/**
	 * An indeterminate progress dialog that cannot be cancelled by the back button or an outside
	 * touch, because both the dialog and the fragment are set non-cancelable; only
	 * dismissSaveDialog closes it.
	 */
	public static class SaveProgressDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(false);
			setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.saving_form);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			SpannableString message = new SpannableString(
					getString(R.string.saving_form_wait_message));
			// A scale of 1.0 keeps the message at its normal text size.
			message.setSpan(new RelativeSizeSpan(1.0f), 0, message.length(), 0);
			dialog.setMessage(message);
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialogInt) {
		}
	}

}
