package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.forms.FormProcessor;
import com.belvaren.util.FormFileUtils;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.Rules;

public class CMService extends Service implements LocationListener, Handler.Callback, Runnable {

	private static final String TAG = CMService.class.getSimpleName();
	private int requestType = -1;

	private volatile Handler _handler;
	private Messenger messenger = null;
	private Messenger backupMessenger = null;
	private Messenger appMessenger = null;
	private Messenger clientMessenger = null;
	private Messenger alertMessenger = null;
	private long clientId = -1;
	private long currentRequestId = -1;
	
	private Thread workerThread;
	BluetoothAdapter bluetoothAdapter;
	private boolean downloadInProgress = false;
	ServiceEventReceiver serviceHelper;

	private ThoriumService thoriumService;	
	private double clsaVersion;
	private int adminThoriumId;
	private int thoriumId2;
	
	private FormProcessor currentForm = null;

	private Date lastFixTime;

	private Vms currentVms;

	/**
	 * Looks up the form row and sends it by one of several paths. Returns true when the form was
	 * sent or completed locally, and false when it failed or was deferred to a later attempt.
	 */
	private boolean sendFormToThorium(long formId) {

		Logger.debug(TAG, "Sendform to thorium");
		Cursor rows = ContentGateway.getForm(this, formId);
		boolean sent = false;

		
		
		if (rows != null) {
			try {
				// Only a lookup that yields exactly one row is processed. Zero or several rows
				// take the "form not found" failure path below.
				if (rows.moveToFirst() && rows.getCount() == 1) {
						String formFilePath = rows.getString(rows.getColumnIndex("FORM_FILE"));
						String formProcessorFilePath = rows.getString(rows.getColumnIndex("FORM_PROCESSING_FILE"));
						String processedData = rows.getString(rows.getColumnIndex("FORM_PROCESSED_FILE"));
						String submissionEmail = rows.getString(rows.getColumnIndex("FORM_SUBMISSION_EMAIL"));
						String emailSubject = rows.getString(rows.getColumnIndex("FORM_EMAIL_SUBJECT"));
						String outputFileName = rows.getString(rows.getColumnIndex("FORM_FF_NAME"));

								
						// An empty processing path counts as absent, so the FormProcessor branch
						// runs only for a non-empty path.
						if (formProcessorFilePath != null && formProcessorFilePath.length() == 0) {
							formProcessorFilePath = null;
						}

						
						Logger.debug(TAG, "sendForm submissionEmail " + submissionEmail);
						Logger.debug(TAG, "sendForm emailSubject " + emailSubject);
						Logger.debug(TAG, "sendForm processingFilePath " + formProcessorFilePath);
						Logger.debug(TAG, "sendForm formFilePath " + formFilePath);
						rows.close();
						
						
						// A stored processed value means the form was handled before. A value
						// starting with the file separator is a file path; anything else is the
						// processed text itself.
						if(processedData != null){
									
							Logger.debug(TAG, "sendForm processedData!= null case");						
						
								if(processedData.startsWith(File.separator)){
									
				
									// Form paths containing "Vanuatu" send the raw bytes of the
									// processed file as a binary payload and skip dispatchForm.
									if (!TextUtils.isEmpty(formFilePath) && formFilePath.contains("Vanuatu")) {
										// take processedData and break into byte array
										File file = new File(processedData);
										try {
											FileInputStream fis = new FileInputStream(file);
											byte[] array = IOUtils.toByteArray(fis);
											fis.close();
								
											boolean result = sendBinaryPayload(array);
											return result;
										} catch (IOException ex) {
											Logger.errorWithStackTrace(TAG, ex.getMessage(), ex);										
											return false;
										}
									}
									else{
										sent = dispatchForm(processedData, buildFileName(formFilePath, outputFileName, "txt"), formId, formProcessorFilePath, formFilePath.contains("Liberia") );
									}							
									
								}
								else{
									boolean dispatchForm = false;
									
									// "BINARY_TRUE" is the marker stored below when a binary send
									// fails, so a retry of that form goes back through
									// sendBinaryForm.
									if (submissionEmail.equals("BINARY_TRUE")) {

										dispatchForm = sendBinaryForm(processedData, formId,formProcessorFilePath);
									}
			
									else {
			
										dispatchForm = sendEmailForm(processedData, formId,submissionEmail, emailSubject);
										
									}
			
									return dispatchForm;
								}

						}
						else if(formProcessorFilePath != null){
							Logger.logDaily(TAG, "SendForm processingFilePath != null 2nd else", true);
							// An existing processor is reused. A new one is built only when none
							// is held.
							if (currentForm == null) {
								try {
									
									FormProcessor fp = new FormProcessor(this, new File(formProcessorFilePath));

									currentForm = fp;
								} catch (FormProcessingException e) {
									Logger.errorWithStackTrace(TAG, "SendForm Problem with form processing: ", e);
									reportFormFailure(formId, "Error processing form");
									currentForm = null;

									// A detail of "notify" (any case, trimmed) shows a
									// notification instead of reporting the processing error. The
									// request is reported failed either way.
									if (e.getDetail() != null) {
										if (e.getDetail().toLowerCase().trim().equals("notify")) {
											showFormProcessedNotification("Error processing form: "
													+ e);
											return false;
										}	
									}
									
									reportFormProcessingError(formProcessorFilePath, e);
									return false;
								}

							}

							getApplicationContext()
									.getSharedPreferences(
											"shared_preferences",
											AppConstants.SHARED_PREFERENCES_MODE);
							Constellation beaconType = getBeaconType();
				
							if (beaconType == Constellation.LEO) {

							} else if (beaconType == Constellation.TRITON) {
								
							}
							Logger.info(TAG, "beacon is  " + beaconType);
							Vms vms = null;
							
							try {
								if (thoriumService.isConnected()) {
									updateBeaconType();
									vms = thoriumService.getVms(
											getBeaconType(),
											 false);
								}

								// Only a fix with a received time is used. Its source address and
								// payload are parsed as doubles and passed as the two position
								// values. Non-numeric text throws NumberFormatException.
								if (vms != null && vms.getReceivedTime() != null) {											
									currentVms = vms;											
									lastFixTime = vms.getReceivedTime();
									currentForm.setPositionAndDate(Double.parseDouble(vms.getSourceAddress()),Double.parseDouble(vms.getPayload()),vms.getReceivedTime());
								}
							} catch (ThoriumException e) {
								Logger.errorWithStackTrace(TAG, e.getMessage(), e);
							}

							if (currentForm.isGpsRequested()) {
								Logger.debug(TAG, "SendForm mCurrentFormProcessor.isLocationRequired");
							}

							if (currentForm.isTidRequested()) {
								Logger.debug(TAG, "SendForm mCurrentFormProcessor.isThoriumIdRequired");
				
								try {
									thoriumId2 = thoriumService.getThoriumId();
								} catch (ThoriumException e) {
									Logger.errorWithStackTrace(TAG, "Error getting thorium id during form processing: ", e);
								}
								
								// Integer.valueOf throws NumberFormatException if the stored
								// registration id is not numeric. A missing id defaults to "0".
								adminThoriumId = Integer.valueOf(getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SHARED_PREFERENCES_MODE).getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0"));	
							
								// The id from the service is preferred when positive. Otherwise
								// the registration id from preferences is used.
								if (thoriumId2 > 0) {
									currentForm.setTransactionId(thoriumId2);
								}
								else {
									currentForm.setTransactionId(adminThoriumId);
								}
							}

							// If any of id, time or position is requested, the request is flagged
							// with requestType and deferred. This happens even when the values
							// were just set above. The processor is dropped and false is returned.
							if (currentForm.isTidRequested() || currentForm.isTimeRequested() || currentForm.isGpsRequested()) {
								Logger.debug(TAG, "Marking request as needs thorium");				
								ContentGateway.flagRequestType(this,	currentRequestId, requestType );
								currentForm = null;
								Logger.debug(TAG,
										"SendForm mCurrentFormProcessor.isThoriumIdRequired() || mCurrentFormProcessor.isThoriumDataRequired() || mCurrentFormProcessor.isLocationRequired()");
								return false;
							}
				
							try {
								Logger.debug(TAG, "sendform process the form");
								String binaryOutput =null;
								String binaryFileName =null;
								String processedText;

								processedText = currentForm.processTemplateArchive(new File(formFilePath));
								// 1 when the archive template produced text, 0 when it returned
								// null.
								int sequenceaddedflag1 = (processedText == null) ? 0 : 1;
								SubmissionStore.markArchived(getApplicationContext(), currentRequestId, processedText,sequenceaddedflag1);
								
								File xmlFile = new File(formFilePath);
								String submissionEmail2 = currentForm.processSubmissionEmail(xmlFile);
								emailSubject = currentForm.processEformSubject(xmlFile);
								// Binary mode 2 sends binary output. Mode 1 processes the binary
								// form, saves it locally and completes the request without
								// sending. Mode 0 runs the main template.
								int binaryOutput2 =  currentForm.getBinaryMode();
								
								Logger.debug(TAG, "SendformtoThorium submissionEmail " + submissionEmail2);
								
								
								
								if(binaryOutput2 ==2){
									 xmlFile = new File(formFilePath);
									 binaryOutput = currentForm.processBinaryForm(xmlFile);
									 binaryFileName = currentForm.processFreeformName(xmlFile);
									 Logger.debug(TAG,"SendformtoThorium Binary Processed Data:: "+ binaryOutput);
									 Logger.debug(TAG, "Binary Output case True");
									 // Cleared before sending, so the next call builds a fresh
									 // processor whatever the outcome.
									 currentForm =null; 
									 
									 boolean dispatchForm = sendBinaryForm(binaryOutput, formId,formProcessorFilePath);
									
									if(dispatchForm == false){
										// On failure the binary output is stored with the
										// "BINARY_TRUE" marker, so a retry takes the stored-text
										// branch and resends it as binary.
										ContentGateway.updateForm(this, formId, binaryOutput,"BINARY_TRUE",null,binaryFileName);
										return false;
									}
									return true;
								}												
								
								
								else if(binaryOutput2 == 1){
									
									binaryOutput = currentForm.processBinaryForm(new File(formFilePath));
									 Logger.debug(TAG,"SendformtoThorium Binary Debug Processed Data:: "+ binaryOutput);
									 Logger.debug(TAG, "Binary Output case Debug");
									 ContentGateway.completeRequest(this, currentRequestId);
									 Rules.executeSubmissionRules(formProcessorFilePath,getApplicationContext());
									 if (appMessenger != null) {
										    						
											Logger.debug(TAG, "mFormsClient not null");	
											Message m = null;
											Bundle b = new Bundle();
											// Status 1 reports success and status 2 reports
											// failure, both in a message with what = 2.
											b.putInt("key_request_status", 1);
											b.putLong("key_cm_id", currentRequestId);
											b.putLong("key_client_id", clientId);
											
											m = Message.obtain(null, 2);
											m.setData(b);
											
												try {
													appMessenger.send(m);
												} catch (RemoteException e) {
													Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
												}
												
											} else {
												Logger.debug(TAG, "Null replyTo in send form request.");
												
											}
									 
									currentForm =null;
									clearCurrentRequest();
									FormFileUtils.saveFormBinary(getApplicationContext(), formFilePath, binaryOutput.toString());
									return true;
								}
								
								else if(binaryOutput2 ==0){
									//main template processor									
									File xmlFile2 = new File(formFilePath);
									processedData = currentForm.processMainTemplate(xmlFile2);
									String outputFileName2 = currentForm.processFreeformName(xmlFile2);
									Logger.debug("LT process", "Request "+  currentRequestId +" formID "+ formId);
									// The flag is computed before the fallback below, so it stays
									// 0 when the archive text was replaced by the main template
									// output.
									int sequenceaddedflag = (processedText == null) ? 0 : 1;
									if (processedText == null) {
										processedText = processedData;
									}									
									
									String seqid = currentForm.getProcessingId();									
									SubmissionStore.markArchivedWithSequence(getApplicationContext(), currentRequestId,
											 processedText, sequenceaddedflag,seqid);
									
									Logger.debug(TAG, "SendformtoThorium Processed Data:: "+ processedData);
									
									if(submissionEmail2 != null){
										
										  // "notify" (any case) shows the result locally and
										  // completes the request with nothing transmitted.
										  if (submissionEmail2.toLowerCase().equals("notify")) {
											  showFormProcessedNotification(processedData);
												ContentGateway.completeRequest(this, currentRequestId);

												if (appMessenger != null) {
													Logger.debug(TAG, "sendform notify email");												
													Message m = null;
													Bundle b = new Bundle();
													b.putInt("key_request_status", 1);
													b.putLong("key_cm_id", currentRequestId);
													b.putLong("key_client_id", clientId);
													
													m = Message.obtain(null, 2);
													m.setData(b);
													
														try {
															appMessenger.send(m);
														} catch (RemoteException e) {
															Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
														}
														
													} else {
														Logger.debug(TAG, "Null replyTo in send form request.");
														
													}
												currentForm = null;
												clearCurrentRequest();
												return true;
											} else {
												Logger.debug(TAG, "sendform send email to " + submissionEmail2);
												boolean emailSent = sendEmailForm(processedData, formId, submissionEmail2, emailSubject);
												if (!emailSent) {
													Logger.debug(TAG, "Problem sending message for form.");
													currentForm = null;
													// Storing the processed text and address makes a
													// retry take the stored-text branch, which calls
													// sendEmailForm again.
													ContentGateway.updateForm(this, formId,processedData, submissionEmail2, emailSubject,null);
													return false;
												} else {
													return true;
												}
											}
									}else {
											Logger.debug(TAG, "sendform not submission email or notify field case");
											Logger.debug(TAG, "sendform send file");
											// The temp file path is absolute, so after it is
											// stored in the form row, a retry takes the separator
											// branch and dispatches the file again.
											File temp = File.createTempFile("PROCESSED_FORM", ".txt");										
											BufferedWriter writer = new BufferedWriter(new FileWriter(temp));
											writer.write(processedData);
											writer.close();
											ContentGateway.updateForm(this, formId,temp.getAbsolutePath(), null, null,outputFileName2);
											 outputFileName = buildFileName(formFilePath, outputFileName2, "txt");
										// A non-null processing id dispatches with the last
										// argument set to true.
										if (seqid != null) {
											sent = dispatchForm(
													temp.getAbsolutePath(),
													outputFileName, formId,
													formProcessorFilePath, true);
											
										} else {

											if (!TextUtils.isEmpty(outputFileName)
													&& outputFileName.contains("Vanuatu")) {

												// processedText here may be the main template
												// output, because of the fallback above.
												sent = sendBinaryPayload(processedText.getBytes("UTF-8"));
												return sent;
											}
											
											else{
												sent = dispatchForm(
											temp.getAbsolutePath(),
											outputFileName, formId,
											formProcessorFilePath, false);
											}									
											}
										}

									return sent;
									}

								} catch (FormProcessingException e) {
									Logger.error(TAG,"sendform Unable to process form: " + e);
							
								// Not processing, fail the request and bail out
								ContentGateway.failRequest(this, currentRequestId,"Unable to process form: " + e);
								ContentGateway.deleteForm(this, formId);

								if (appMessenger != null) {
									Bundle b = new Bundle();
									b.putInt("key_request_status", 2);
									b.putLong("key_cm_id", currentRequestId);
									b.putLong("key_client_id", clientId);
									b.putInt("key_request_type", requestType);
									
									// Delay in milliseconds for Timer.schedule, read from
									// "FailedSubmissionAlertDelay" in formconfig.properties. A
									// missing property means 0, so the alert is sent at once. A
									// non-numeric value throws NumberFormatException.
									long delay = 0;
									
									ConfigPropertyReader cp = new ConfigPropertyReader(getApplicationContext());
									Properties p = cp.loadFromFile("formconfig.properties");
									String alertDelay = p.getProperty("FailedSubmissionAlertDelay");
									if(alertDelay != null){
										delay = Long.parseLong(alertDelay);
									}else{
										delay = 0;
									}
									
									final Bundle finalBundle = b;

									Logger.debug(TAG, "Form submission failed.");
									
									// The same failure message goes to every non-null messenger in
									// turn. The first RemoteException skips the ones after it.
									new Timer().schedule(new TimerTask()
									{
										@Override
										public void run()
										{
											Message timerMessage = Message.obtain(null, 2);
											timerMessage.setData(finalBundle);

											try {
												if (messenger != null) messenger.send(timerMessage);
												if (appMessenger != null) appMessenger.send(timerMessage);
												if (alertMessenger != null) alertMessenger.send(timerMessage);
												if (clientMessenger != null) clientMessenger.send(timerMessage);
												if (backupMessenger != null) backupMessenger.send(timerMessage);
												
											} catch (RemoteException e) {
												Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
											}
										}
									}, delay);

								} else {
									Logger.debug(TAG, "Null replyTo in send form request.");
								}
								
								return false;
							} catch (IOException e) {
								Logger.errorWithStackTrace(TAG, "Error writing results to file: ", e);
								return false;
							}
							
								
							
						}
						else {
						// A failure while dispatching the raw file breaks out of this block, so
						// sent stays false.
						out: {
							Logger.debug(TAG, "Sending raw form file to thorium: " + formFilePath);

							try {
								sent = dispatchForm(formFilePath, buildFileName(formFilePath, null, "xml"), formId, formProcessorFilePath, false);
								} catch (Exception e) {
									Logger.errorWithStackTrace(TAG, "Error creating zip for form transmission: ", e);
									break out;
								}

						}
						}
						
						
										
					} else {
						Logger.debug(TAG, "Can't find form " + formId + "  Count = " + String.valueOf(rows.getCount()));
						rows.close();
						// The missing-form case fails the request but leaves the form row in
						// place.
						ContentGateway.failRequest(this, currentRequestId, "Form not found!");

						if (appMessenger != null) {
							Message m = null;
							Bundle b = new Bundle();
							b.putInt("key_request_status", 2);
							b.putLong("key_cm_id", currentRequestId);
							b.putLong("key_client_id", clientId);
							
							m = Message.obtain(null, 2);
							m.setData(b);
							
								try {
									appMessenger.send(m);
								} catch (RemoteException e) {
									Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
								}
								
							} else {
								Logger.debug(TAG, "Null replyTo in send form request.");
								
							}
						}
				
		}finally {
			if(rows != null){
				rows.close();
			}
		}
		
	}
		
	
		else {
			// A null cursor is treated the same as a missing row.
			Logger.debug(TAG, "Can't find form " + formId + " Cursor is null");
			ContentGateway.failRequest(this, currentRequestId, "Form not found!");

			if (appMessenger != null) {
				Message m = null;
				Bundle b = new Bundle();
				b.putInt("key_request_status", 2);
				b.putLong("key_cm_id", currentRequestId);
				b.putLong("key_client_id", clientId);
				
				m = Message.obtain(null, 2);
				m.setData(b);
				
					try {
						appMessenger.send(m);
					} catch (RemoteException e) {
						Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
					}
					
				} else {
					Logger.debug(TAG, "Null replyTo in send form request.");
					
				}
			}

		// False unless one of the dispatch branches above set it.
		return sent;
	}

}
