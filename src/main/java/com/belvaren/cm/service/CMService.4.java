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
import android.util.Log;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.message.AdminFreeFormPacket;
import com.belvaren.cm.message.IdStatusPacket;
import com.belvaren.cm.message.RawMessage;
import com.belvaren.forms.FormProcessor;

import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;
import fr.mellaren.thorium.services.impl.AbstractThoriumService;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import org.raltalor.collect.android.Collect;

public class CMService extends Service implements LocationListener, Handler.Callback, Runnable {
	private static final String TAG = CMService.class.getSimpleName();

	ServiceEventReceiver serviceHelper;

	private volatile Handler handler;

	private Messenger messenger; // Status replies for email requests.
	private Messenger appMessenger; // Status replies for form requests.
	private Messenger alertMessenger; // Status replies for weather requests.
	private Messenger zoneListMessenger; // Status replies for zone list requests.
	private Messenger backupMessenger; // Status replies for file requests.
	private Messenger clientMessenger;

    private ThoriumService thoriumService;

	private FormProcessor currentForm;
	private int thoriumId2; // Thorium id2
	private Date lastConnectDate;

	private NetworkType networkType = NetworkType.IRIDIUM;

    BluetoothAdapter bluetoothAdapter;

	public static final int CM_STATUS_MESSAGE = 1;

	private long currentRequestId = -1;

	private long clientId = -1;
	private long currentTransferId = -1;
	private int requestType = -1;
	
	private boolean downloadingFlag = false;
	
	private synchronized void processOutgoingMessages(){
		Logger.info(TAG, "processOutgoingMessages");
		// If there is an active connection to server, process messages there
		if (thoriumService.getThoriumStatus()) {
			try {
				if (thoriumService instanceof AbstractThoriumService) {
					((AbstractThoriumService)thoriumService).openSession();
				}
				if(thoriumService.hasPendingMessages()) {
					if(!downloadingFlag) {
						downloadingFlag = true;
						notifyHomeClient();
					}
				} else {
					if(downloadingFlag) {
						downloadingFlag = false;
						notifyHomeClient();
					}
				}
				MessageSendingState sendingState = thoriumService.getMessageSendingState();
				Logger.debug(TAG, "sendingMessage status " + sendingState);
				if(sendingState == MessageSendingState.MSG_SENDING_STATUS_SENT_OK){
					// Previous message was sent, turn off
					// downloading flag
					if (downloadingFlag) {
						downloadingFlag = false;
						notifyHomeClient();
					}
					// Mark the request as complete
					if (currentRequestId != -1) {
						Logger.logDaily(TAG, "CMService Upload of message complete: " + currentRequestId, true);
						ContentGateway.completeRequest(this, currentRequestId);
						Cursor cursor = ContentGateway.getRequest(getApplicationContext(), currentRequestId);
						if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
							long formInstanceCMId = cursor.getLong(cursor.getColumnIndex("REF_ID"));
							Cursor formCursor = ContentGateway.getForm(getApplicationContext(), formInstanceCMId);
							if (formCursor != null && formCursor.getCount() > 0 && formCursor.moveToFirst())
							{
								formCursor.getString(formCursor.getColumnIndex("FORM_PROCESSING_FILE"));
							}
							
							if (formCursor != null) {
								formCursor.close();
							}
							
						}
						if(cursor != null){
							cursor.close();
						}

						switch (requestType) {
						case 1:
							Logger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER: delete");
							ContentGateway.deleteRegistration(this, currentTransferId);
							break;
						case -2:
							onTransferPacketSent();
							break;
						case 6:
							ContentGateway.deleteForm(this, currentTransferId);
							if (appMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {
									appMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send form request.");
							}
							break;
						case 2:
							Log.d(TAG, "CMService CM_REQUEST_TYPE_WEATHER");
							ContentGateway.deleteWeatherRequest(this, currentTransferId);
							if (alertMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {									
									alertMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in weather request.");
							}
							break;
							
						case 10:
							Log.d(TAG, "CMService CM_REQUEST_TYPE_WEATHER_INTERNET");
							ContentGateway.deleteWeatherRequest(this, currentTransferId);
							if (alertMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {									
									alertMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in weather request.");
							}
							break;

						case 5:
							ContentGateway.deleteFile(this, currentTransferId);
							if (backupMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								try {									
									backupMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send file request.");
							}
							break;
						case 3:
							ContentGateway.deleteFile(this, currentTransferId);
							if (backupMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								try {									
									backupMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send file request.");
							}
							break;
						case 0:
							ContentGateway.deleteEmail(this, currentTransferId);
							if (messenger != null) {
								Bundle data = new Bundle();
								data.putInt("key_request_status", 1);
								data.putLong("key_cm_id", currentRequestId);
								data.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(data);
								try {
									messenger.send(msg);
								} catch (RemoteException e) {
									Logger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send email request.");
							}
							break;
						case 14:
							ContentGateway.deleteZoneList(this, currentTransferId);
							if(zoneListMessenger != null) {
								Bundle data = new Bundle();
								data.putInt("key_request_status", 1);								
								data.putLong("key_cm_id", currentRequestId);
								data.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(data);
								Logger.error(TAG, "Sending ZoneList: ");
								
								try {									
									zoneListMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.error(TAG, "Error sending response to send ZoneList: " + e);
								} 
							} else {
								Logger.debug(TAG, "Null replyTo in send ZoneList request.");
							}
							break;
						case 11:
						case 12:
						case 13:
						{
							// Reference id packs sequence number, sequence count and request id
					    	short seqNum = (short) ((currentTransferId & ~0xFFFFFFL) / 16777216L);
					    	short numSeq =  (short) ((currentTransferId & 0xFF0000L) / 65536L);
					        short requestID = (short) (currentTransferId & 0xFFFFL);

					        seqNum++;
					        if (seqNum < numSeq) {
					            currentTransferId = seqNum * 16777216 + numSeq * 65536 + requestID;
					            ContentGateway.setRequestRefIdAndReset(this, currentRequestId, currentTransferId);
					        } else {
					        	ContentGateway.deleteRequest(this, currentRequestId);
					        }
					        clearCurrentRequest();
							break;
						}
						case -3:
							ContentGateway.deleteRequest(this, currentRequestId);
							clearCurrentRequest();
							// falls through
						case -4:
						{
							ContentGateway.deleteRequest(this, currentRequestId);
							clearCurrentRequest();
							Logger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER: delete");
							ContentGateway.deleteRegistration(this, currentTransferId);
							break;
						}
						default:
							break;
						}
					} else {
						Logger.debug(TAG, "Current request id: " + currentRequestId);
					}
					
					thoriumService.switchToIridium();
					clearCurrentRequest();
				} else if(sendingState == MessageSendingState.MSG_SENDING_STATUS_FAILED){
					if (downloadingFlag) {
						downloadingFlag = false;
						notifyHomeClient();
					}
					Logger.debug(TAG, "Transmission failed for request: " + currentRequestId);
					thoriumService.switchToIridium();
					clearCurrentRequest();
				} else {
					if (thoriumService.hasPendingMessages()
							&& sendingState != MessageSendingState.MSG_SENDING_STATUS_TIMEDOUT
							&& sendingState != MessageSendingState.MSG_SENDING_STATUS_INVALID) {
						Logger.debug(TAG, "Still waiting on transmission for: " + currentRequestId);
						return;
					}
					clearCurrentRequest();
				}
			} catch (ThoriumException we) {
				Logger.debug(TAG, "Can't get event in processOutgoingMessage: " + we);
			}
		} else {
			Logger.logDaily(TAG, "The thorium is unavailable...", true);
            if (currentRequestId != -1) {
            	Logger.logDaily(TAG, "There is a pending send, don't handle any other requests.", true);
                return;
            }

		}
        // Check if there are any pending requests to be processed
        Cursor cursor = null;
        try {
			cursor = ContentGateway.getPendingRequests(this);
			if (cursor == null) {
				Logger.debug(TAG, "CMService No pending request");
			} else {
				Logger.logDaily(TAG, "CMService Pending Request Count : " + cursor.getCount(), true);

				if(cursor.moveToFirst()){
					requestType = cursor.getInt(cursor.getColumnIndex("TYPE"));
					Logger.logDaily(TAG, "Request type before check: " + requestType, true);

					if (requestType >= 0 && (requestType & 0x10000) > 0) {
						requestType = requestType & 0xFFFF;
					}
					Logger.debug(TAG, "CMService mCurrentRequestType : " + requestType);
	        
					Logger.debug(TAG, "CMService Pending Request Details  : " + cursor.getLong(cursor.getColumnIndex("CLIENT_ID")) + ":: " + cursor.getLong(cursor.getColumnIndex("REF_ID")));

					Logger.logDaily(TAG, "CMService SatelliteCommunication : getThoriumStatus()  : " + thoriumService.getThoriumStatus(), true);
	        
					boolean networkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
					if (!thoriumService.getThoriumStatus()) {
						Logger.debug(TAG, "No Thorium.  Finding internet request.");
						while (!cursor.isAfterLast()) {
							requestType = cursor.getInt(cursor.getColumnIndex("TYPE"));
							boolean formActionActive = false;
							if (requestType >= 0 && (requestType & 0x10000) > 0) {
								formActionActive = true;
								requestType = requestType & 0xFFFF;
							}
							Logger.debug(TAG, "mCurrentRequestType " + requestType + "::" + formActionActive);

							// Stop at the first request that can be handled without the Thorium
							if (requestType == 5 && networkAvailable
									|| requestType == 6 && !formActionActive
									|| requestType == 8 && !formActionActive
									|| requestType == 7 && !formActionActive
									|| requestType == 9 && !formActionActive
									|| requestType == 11 && networkAvailable
									|| requestType == 12 && networkAvailable
									|| requestType == 10 && networkAvailable)
							{
								Logger.debug(TAG, "CMService No Thorium Connection Request Type : " + requestType);
								break;
							}
							cursor.moveToNext();
						}
					} else if (!networkAvailable) {
						Logger.debug(TAG, "No internet.  Finding thorium request.");
						while (!cursor.isAfterLast()) {
							requestType = cursor.getInt(cursor.getColumnIndex("TYPE"));
							if (requestType >= 0 && (requestType & 0x10000) > 0) {
								requestType = requestType & 0xFFFF;
							}
							if (requestType != 5
									&& requestType != 7
									&& requestType != 10) {
								Logger.debug(TAG, "CMService No Internet Connection Request Type : " + requestType);
								break;
							}
							cursor.moveToNext();
						}
					}
				}
	       
				if (!cursor.isAfterLast()) {
					currentTransferId = cursor.getLong(cursor.getColumnIndex("REF_ID"));
					currentRequestId = cursor.getLong(cursor.getColumnIndex("_ID"));
					clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
					Logger.logDaily(TAG, "CMService cursor.isAfterLast : " + currentRequestId, true);
                    Logger.logDaily(TAG, "CurrentRequestType & Mask:" + (requestType & 0xFFFF), true);

					switch (requestType > -1 ? requestType & 0xFFFF : requestType) {
					case 1:
						Logger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER");
						if (sendRegistration(currentTransferId) == false) {
							clearCurrentRequest();
						}
						break;
					case -2:
						if (sendTransferPacket(currentTransferId) == false) {
							clearCurrentRequest();
						}
						break;
					case -3:
						if (thoriumId2 != -1) {
							IdStatusPacket ack = new IdStatusPacket(thoriumId2, (short) currentTransferId);
							TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
							textMessage.setPayload(ack.toByteArray());
							try {
								Logger.debug(TAG, "Sending ACK for transfer " + currentTransferId);
								thoriumService.sendMessage(textMessage);
							} catch (ThoriumException e) {
								Logger.errorWithStackTrace(TAG, "Exception sending ACK: ", e);
							}
							break;
						}
						clearCurrentRequest();
						break;
					case -4:
						{
							// Reference id packs result, command, sequence number and request id
							byte result = (byte) (currentTransferId / 268435456L);
							long commandPart = currentTransferId % 268435456L;
							byte command = (byte) (commandPart / 16777216L);
							long sequencePart = commandPart % 16777216L;
							short sequence = (short) (byte) (sequencePart / 65536L);
							short requestRefId = (short) (sequencePart % 65536L);
							Logger.debug(TAG, "Sending MM response: " + result + " command: " + command + " for request: "
									+ requestRefId + " mCurrentRequestReferenceID: " + currentTransferId + " sequence: " + sequence);
							String value = cursor.getString(cursor.getColumnIndex("MESSAGE"));
							boolean responseSent = false;
							if (result == 1) {
								Logger.error(TAG, "MM Failure: " + value);
								AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestRefId, (short) 0, (short) 1, value);
								TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
								textMessage.setPayload(freeForm.toByteArray());
								try {
									thoriumService.switchToIridium();
									thoriumService.sendMessage(textMessage);
									responseSent = true;
								} catch (ThoriumException e) {
									Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
								}
							} else {
								switch (command) {
								case 0:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND_RUN_COMMAND");
										Logger.debug(TAG, "value is " + value);
										Logger.debug(TAG, "mThoriumID is " + thoriumId2 + " requestId " + requestRefId + " sequence " + sequence);
										String report = value + "\n ";
										Logger.debug(TAG, "Sending tcp/ip config report: " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestRefId, sequence, (short) 1, "" + report);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setPayload(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response in Config Admin Command: ", e);
										}
										break;
									}
								case 1:
									{
										// Only absolute paths are read
										if (value != null && !value.isEmpty() && value.charAt(0) == File.separatorChar) {
											File file = new File(value);
											if (file.exists()) {
												StringBuilder sb = new StringBuilder();
												try {
													BufferedReader br = new BufferedReader(new FileReader(file));
													for (String line = br.readLine(); line != null; line = br.readLine()) {
														sb.append(line);
														sb.append("\n");
													}
													br.close();
												} catch (IOException e) {
													Logger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
												}
												Logger.debug(TAG, "Sending diagnostic report: " + value);
												if (sb.length() > 1500) {
													sb.delete(1500, sb.length());
												}
												AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestRefId, sequence, (short) 1, sb.toString());
												TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
												textMessage.setPayload(freeForm.toByteArray());
												try {
													thoriumService.switchToIridium();
													thoriumService.sendMessage(textMessage);
													responseSent = true;
												} catch (ThoriumException e) {
													Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
												}
												break;
											}
										}
										ContentGateway.completeRequest(this, currentRequestId);
										clearCurrentRequest();
										break;
									}
								case 2:
									{
										File file = new File(value);
										if (file.exists()) {
											StringBuilder sb = new StringBuilder();
											try {
												BufferedReader br = new BufferedReader(new FileReader(file));
												for (String line = br.readLine(); line != null; line = br.readLine()) {
													sb.append(line);
													sb.append("\n");
												}
												br.close();
											} catch (IOException e) {
												Logger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
											}
											AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestRefId, sequence, (short) 1, sb.toString());
											TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
											textMessage.setPayload(freeForm.toByteArray());
											try {
												thoriumService.switchToIridium();
												thoriumService.sendMessage(textMessage);
												responseSent = true;
											} catch (ThoriumException e) {
												Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
											}
										}
										break;
									}
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(result, requestRefId, sequence, (short) 1, value);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setPayload(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
										}
										break;
									}
								case 10:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestRefId, sequence, (short) 1, value);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setPayload(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
										}
										break;
									}
								case 11:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestRefId, sequence, (short) 1, value);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setPayload(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
										}
										break;
									}
								default:
									break;
								}
							}
							if (!responseSent) {
								clearCurrentRequest();
							}
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
				        Logger.logDaily(TAG, "Form code here", true);
						if(sendFormToThorium(currentTransferId) == false){ 
							clearCurrentRequest();
							currentForm = null;
						}
						break;
					case 2:
						Logger.debug(TAG, "sendWeatherRequestToThorium");
						if(sendWeatherRequestToThorium(currentTransferId) == false){
								clearCurrentRequest();
							}						
						break;
					case 10:
						if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
							int status = 1;
							Logger.debug(TAG, "sendWeatherRequestoInternet");
							if(sendWeatherRequestToInternet(currentTransferId) == true){
								ContentGateway.completeRequest(this, currentRequestId);
							}else{
								ContentGateway.failRequest(this, currentRequestId, "Unable to send request to internet.");
								status = 2;
							}
							ContentGateway.deleteWeatherRequest(this, currentTransferId);
							if (alertMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", status);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {									
									alertMessenger.send(msg);
									cursor.close();
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							}
						}
						clearCurrentRequest();
						break;
					case 13:
					case 15:
							{
					    		short seqNum = (short) ((currentTransferId & ~0xFFFFFFL) / 16777216L);
					    		short numSeq =  (short) ((currentTransferId & 0xFF0000L) / 65536L);
					    		short requestID = (short) (currentTransferId & 0xFFFFL);

					    		Log.d(TAG, "Sending diagnostic part " + seqNum + " by TST");
					    		String config = ContentGateway.getRequestMessage(this, currentRequestId);
					    		int startPos = (seqNum * 1500);
					    		int endPos = Math.min(startPos + 1500, config.length());

					    		AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestID, seqNum, numSeq, config.substring(startPos, endPos));
                                TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
					    		textMessage.setPayload(freeForm.toByteArray());
                                try {
                                    thoriumService.switchToIridium();
                                    thoriumService.sendMessage(textMessage);
                                } catch (ThoriumException e) {
                                    Logger.errorWithStackTrace(TAG, "Error sending Admin Command response:", e);
                                }
							}
							break; 
					case 3:
						if (sendFileToThorium(currentRequestId, currentTransferId) == false)
						{
								clearCurrentRequest();
	
						}
						break;
					case 5:
						if (sendFileToInternet(currentRequestId, currentTransferId)) {
							if (backupMessenger != null) {
								Message message = Message.obtain(null, 2);
								Bundle data = new Bundle();
								data.putInt("key_request_status", 1);
								data.putLong("key_cm_id", currentRequestId);
								data.putLong("key_client_id", clientId);
								message.setData(data);
								try {
									backupMessenger.send(message);
								} catch (RemoteException e) {
									Logger.errorWithStackTrace(TAG, "Error reporting file transfer completion to MM: ", e);
								}
							}
							// mark it done
							ContentGateway.processAndDeleteRequest(this, currentRequestId);
						}
						clearCurrentRequest();
						break;
					case 11:
					case 12:
						{
					    	short seqNum = (short) ((currentTransferId & ~0xFFFFFFL) / 16777216L);
					    	short numSeq =  (short) ((currentTransferId & 0xFF0000L) / 65536L);
					        short requestID = (short) (currentTransferId & 0xFFFFL);

					    	StringBuilder sb = new StringBuilder();
							
							File file = new File(Collect.FORMS_PATH, requestType == 11 ? "tcpipconfig.properties" : "formconfig.properties");
							try {
								BufferedReader br = new BufferedReader(new FileReader(file));
								String line;
								do {
									line = br.readLine();
									if(line != null) {
										sb.append(line);
										sb.append("\n");
									}
								} while(line != null);
		    			
								br.close();
		    		
							} catch (FileNotFoundException e) {
								sb.append(requestType == 11 ? "tcpipconfig.properties" : "formconfig.properties");     	
								sb.append(" does not exist!");
								
							} catch (IOException e) {
								sb.append(requestType == 11 ? "tcpipconfig.properties" : "formconfig.properties");     	
								sb.append(": Error reading file.\n");
								sb.append(e);
							}
							
							if (NetworkUtils.isNetworkAvailable(this) && numSeq == 0) {
								Log.d(TAG, "Sending config file by TCP");
							
								runAdminCommand(getApplicationContext(), requestID, 8, "tcpipconfig.properties", sb.toString());
								ContentGateway.deleteRequest(this, currentRequestId);
								clearCurrentRequest();
								break;
						    }
							if (thoriumService.getThoriumStatus()) {
								Log.d(TAG, "Sending config file by TST");
						        if (numSeq == 0) {
						            numSeq = (short) (byte) ((sb.length() / 1500) + 1);
						            currentTransferId = seqNum * 4294967296L + 65536 * numSeq + requestID;
						            ContentGateway.setRequestRefId(this, currentRequestId, currentTransferId);
						        }
						        int startPos = (seqNum * 1500);
						        int endPos = Math.min(startPos + 1500, sb.length());
						        
								AdminFreeFormPacket freeForm = new AdminFreeFormPacket(thoriumId2, requestID, seqNum, numSeq, sb.substring(startPos, endPos));
                                TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
								textMessage.setPayload(freeForm.toByteArray());
                                try {
                                    thoriumService.switchToIridium();
                                    thoriumService.sendMessage(textMessage);
                                } catch (ThoriumException e) {
                                    Logger.errorWithStackTrace(TAG, "Error sending Admin Command response: ", e);
								}
						    }
						}
						
						break;
					case 14:
						Logger.debug(TAG, "Zone List code here");
						if(sendZoneList(currentTransferId) == false){
							Logger.debug(TAG, "Zone List processAndSendZoneList" );
							clearCurrentRequest();
							}						
						break;
					case 0:
						if (sendEmail(currentTransferId) == false) {
							clearCurrentRequest();
						}
						break;
					case 4:
						{
							byte[] message = new byte[2020];
							for (int i = 0; i < message.length; i += 2) {
								message[i] = (byte) (i / 256);
								message[i+1] = (byte) (i % 256);
							}
							// send it
							RawMessage rawMessage = new RawMessage(message, true);
                            TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
							textMessage.setPayload(rawMessage.toByteArray());
							try {
                                thoriumService.switchToIridium();
								if (thoriumService.sendMessage(textMessage)) {
									Logger.debug(TAG, "Sent test message: " + message.length);
							    } else {
							    	Logger.error(TAG, "Error sending test message");
							    	clearCurrentRequest();
							    }
							} catch (ThoriumException e) {
								Logger.errorWithStackTrace(TAG, "Error sending test message (" + message.length + "): ", e);
								clearCurrentRequest();
							}
						}
						break;
					default:
						break;
					}
				
				} else {
					Log.d(TAG, "No request to process");
				} 
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
