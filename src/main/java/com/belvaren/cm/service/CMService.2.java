package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;

import fr.mellaren.thorium.protocol.EventResult;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;
import fr.mellaren.thorium.services.impl.AbstractThoriumService;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class CMService extends Service implements LocationListener,
		Handler.Callback, Runnable {
	
	private final static String TAG = CMService.class.getSimpleName();

    BluetoothAdapter bluetoothAdapter;
	
	private Messenger clientMessenger;
	private Messenger locationMessenger;
	private Messenger alertMessenger;
	private Messenger messenger;
	private Messenger appMessenger;
	private Messenger localMessenger;
	private Messenger errorMessenger;
	private Messenger backupMessenger;

	private ArrayList<Messenger> clientMessengers;

    ServiceEventReceiver serviceHelper;
	
	private long currentRequestId = -1;
	
	private Vms currentVms;
	private Date lastFixTime;
	
	private static final int CM_START_ALARM = -9;
	private static final int CM_PROCESS_THORIUM = -1;
	private static final int CM_NOTIFY_CURRENT_REQUEST_FINISHED = -2;
	private static final int CM_INTERNAL_THORIUM_INIT = -5;
	private static final int CM_INTERNAL_PROCESS_INCOMING_MESSAGES = -6;
	private int thoriumId2;
	private static final int CM_INTERNAL_GET_LOCATION = -7;
	private static final int CM_INTERNAL_LOCATION_AVAILABLE = -8;
	
	public static final int CM_STATUS_MESSAGE = 1;
	private static final int CM_REGISTER = 0;
	private static final int CM_DEREGISTER = 1;
	private static final int CM_LOCATION_REQUEST = 8;
	private static final int CM_CONNECT = 2;
	private static final int CM_DISCONNECT = 3;
	private static final int CM_REQUEST_STATUS = 5;
	private static final int CM_REQUEST_OPERATING_STATUS = 7;
	private static final int CM_SHUTDOWN = 4;
	private static final int CM_REQUEST_SEND_EMAIL = 9;   
    private static final int CM_REQUEST_GET_WEATHER_REPORTS = 10;   	
    private static final int CM_REQUEST_SEND_COMMAND_RESPONSE = 11;
    private static final int CM_REQUEST_SEND_FILE = 12;
    private static final int CM_REQUEST_GET_RECEIVED_EMAIL = 13;   
    private static final int CM_REQUEST_GET_RECEIVED_WEATHER_REPORT = 14;  
    private static final int CM_REQUEST_CANCEL_REQUEST = 15;
    
    private static final int CM_REQUEST_CLEAR_PREFERENCES = 16;
    private static final int CM_REQUEST_RUN_DIAGNOSTICS = 17;
    private static final int CM_REQUEST_SEND_FORM = 18;
    private static final int CM_REQUEST_SEND_COMM_LOG = 19;
    private static final int CM_REQUEST_STOP_COMM_LOG = 20;
    private static final int CM_TRANSFER_STATUS = 21;
    private static final int CM_REQUEST_GET_MARLIN_WEATHER_REPORTS = 22;
    private static final int CM_REQUEST_SEND_ALERT = 23;
    private static final int CM_REQUEST_STOP_SERVICE = 24;
    private static final int CM_REQUEST_SEND_ZONE_LIST = 25;	
    private static final int CM_REQUEST_SEND_CRASH_REPORT = 26;
    private static final int CM_REQUEST_PENDING_EVENTS = 27;	
    private static final int CM_REQUEST_SETUP_REPEATED_PDR = 28;
    private static final int CM_REQUEST_GET_REPEATED_PDR_STATUS = 29;    
    private static final int CM_REQUEST_SETUP_AUTO_CONNECTION = 30;
	
	private static final String CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA = "CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA";

	private static final int CM_CLIENT_TYPE_MESSAGING = 0x01;
	private static final int CM_CLIENT_TYPE_PROVISIONING = 0x02;
	private static final int CM_CLIENT_TYPE_ALERT = 0x04;
	private static final int CM_CLIENT_TYPE_BACKUP = 0x08;
	private static final int CM_CLIENT_TYPE_MAP = 0x40;
	public static final int CM_CLIENT_TYPE_ERROR_CALLBACK = 0x20;

	private boolean alertPending = false;

	private SharedPreferences preferences;
	
	private ThoriumService thoriumService;
	
	private NetworkType networkType = NetworkType.IRIDIUM;
	
	Set<Messenger> pendingLocationClients = new HashSet<Messenger>();


	
	@Override
	public boolean handleMessage(Message msg) {
		Logger.debug(TAG, "handleMessage: " + msg.what);

		Logger.debug(TAG, "handleMessage type: " + msg.arg1);
		switch(msg.what)
		{
			case CM_PROCESS_THORIUM:
				Logger.debug(TAG, "Process Thorium");
				pollThorium();
				break;
			case CM_REGISTER:
				Messenger replyTo = msg.replyTo;			
				// arg1 is a bitmask of client types; 0 registers a generic client
				int type = msg.arg1;
				if(replyTo != null) {
					if(type != 0) {
						if ((type & CM_CLIENT_TYPE_MESSAGING) > 0) {
							messenger = replyTo;
						}
						if ((type & CM_CLIENT_TYPE_PROVISIONING) > 0) {
							appMessenger = replyTo;
						}
						if ((type & CM_CLIENT_TYPE_ALERT) > 0) {
							alertMessenger = replyTo;
						}
						if((type & 0x10) > 0) {
							clientMessenger = replyTo;
						}
						if((type & CM_CLIENT_TYPE_BACKUP) > 0) {
							backupMessenger = replyTo;
						}
						if((type & CM_CLIENT_TYPE_ERROR_CALLBACK) > 0) {
							errorMessenger = replyTo;
						}
						if ((type & CM_CLIENT_TYPE_MAP) > 0) {
							locationMessenger = replyTo;
						}
					} else {
						clientMessengers.add(replyTo);
					}
				}
				break;
			case CM_DEREGISTER: {
				Messenger sender = msg.replyTo;
				int clientType = msg.arg1;
				if(sender != null) {
					if(clientType != 0) {
						if ((clientType & CM_CLIENT_TYPE_MESSAGING) > 0 && messenger != null && messenger.equals(sender)) {
							messenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_PROVISIONING) > 0 && appMessenger != null && appMessenger.equals(sender)) {
							appMessenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_MAP) > 0) {
							Logger.info(TAG, "CM_CLIENT_TYPE_MAP Deregister.");
							if (locationMessenger != null && locationMessenger.equals(sender)) {
								locationMessenger = null;
							}
						}
						if ((clientType & CM_CLIENT_TYPE_ALERT) > 0 && alertMessenger != null && alertMessenger.equals(sender)) {
							alertMessenger = null;
						}
						if ((clientType & 0x10) > 0 && clientMessenger != null && clientMessenger.equals(sender)) {
							clientMessenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_BACKUP) > 0 && backupMessenger != null && backupMessenger.equals(sender)) {
							backupMessenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_ERROR_CALLBACK) > 0 && errorMessenger != null && errorMessenger.equals(sender)) {
							errorMessenger = null;
						}
					} else {
						clientMessengers.remove(sender);
					}
				}
				break;
			}
			case CM_DISCONNECT:
				if(thoriumService.isConnected()) {
					BluetoothDevice device = thoriumService.getConnectedDevice();
					thoriumService.disconnect();
					this.clearCurrentRequest();
					
					SharedPreferences.Editor edit = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
					edit.remove("cmservice_key_mac_addr");
					edit.commit();
					
					if(clientMessenger != null) {
						Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, thoriumId2);
						try {
							clientMessenger.send(alertMsg);
							
							alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
							clientMessenger.send(alertMsg);
						} catch (RemoteException e) {
							Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
						}
					}
					if(msg.replyTo != null && !msg.replyTo.equals(clientMessenger)) {
						Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, thoriumId2);
						try {
							msg.replyTo.send(alertMsg);
							
							alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
							msg.replyTo.send(alertMsg);
						} catch (RemoteException e) {
							Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
						}
					}
				}
				break;
			case CM_SHUTDOWN:
				shutdown();
				break;
			case CM_REQUEST_STATUS:
                if((msg.replyTo != null) && (msg.getData() != null) && msg.getData().containsKey("key_request_ids")) {
                    long[] ids = msg.getData().getLongArray("key_request_ids");
                    if((ids != null) && (ids.length > 0)) {
                        for(long rid : ids) {
                            Logger.debug(TAG, "Getting status for request #" + rid);
                            Cursor c = ContentGateway.getRequest(this, rid);
                            if(c != null) {
                                if(c.moveToFirst()) {
                                    Logger.debug(TAG, "Cursor: " + c.toString());
                                    Bundle b = new Bundle();
                                    int status = c.getInt(c.getColumnIndex("STATUS"));
                                    if(status == 1) {
                                        b.putInt("key_request_status", 1);
                                    } else if(status == 2) {
                                        b.putInt("key_request_status", 2);
                                        b.putInt("key_request_code", -1);
                                        b.putString("key_request_message", c.getString(c.getColumnIndex("MESSAGE")));
                                    } else {
                                        b.putInt("key_request_status", 0);
                                    }
                                    b.putLong("key_cm_id", c.getLong(c.getColumnIndex("_ID")));
                                    b.putLong("key_client_id", c.getLong(c.getColumnIndex("CLIENT_ID")));

                                    Message response = Message.obtain(null, 2);
                                    response.setData(b);
                                    try {
                                        msg.replyTo.send(response);
                                    } catch (RemoteException e) {
                                        Logger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
                                    }
                                }
                                c.close();
                            }
                        }
                    }
                }

				break;
			case 6:
				handleClientRequest(msg);
				break;
			case CM_CONNECT:
				try {
					final BluetoothDevice device = (BluetoothDevice) msg.obj;
					
					SharedPreferences.Editor edit = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
					edit.putString("cmservice_key_mac_addr", device.getAddress());
					edit.commit();
					
					connectDevice(device, msg.replyTo);
				}
				catch(ClassCastException cce) {
					Logger.errorWithStackTrace(TAG, "Object not a BluetoothDevice object in connect.", cce);
				}
				break;
			case CM_LOCATION_REQUEST:	
				handleLocationRequest(msg.replyTo);
				break;
				
			case CM_NOTIFY_CURRENT_REQUEST_FINISHED:
				finishBlock(msg.arg1);
				break;
			case CM_INTERNAL_PROCESS_INCOMING_MESSAGES:
				processIncomingMessages();
				break;
			case CM_INTERNAL_THORIUM_INIT:
				connectToThorium();
				break;
			case CM_INTERNAL_GET_LOCATION:
				fetchLocation();
				break;
			case CM_INTERNAL_LOCATION_AVAILABLE:
				Vms loc = msg.getData().getParcelable(CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA);
				if(loc != null) {
					currentVms = loc;
					lastFixTime = currentVms.getReceivedTime();
					thoriumService.setLastLocation(loc);
					
					Set<Messenger> clients = new HashSet<Messenger>(pendingLocationClients);
					pendingLocationClients.clear();
					
					for(Messenger client : clients) {
						sendLocationReply(client, loc);
					}
				}
				
				break;
			case CM_START_ALARM:
				currentVms = null;
				lastFixTime = null;
				thoriumService.setLastLocation((Vms) null);
				try {
					thoriumService.requestLocation(null, true);
				} catch (ThoriumException e) {
					Logger.errorWithStackTrace(TAG, "Error getting location", e);
				}
				break;
				
				
			case CM_REQUEST_GET_REPEATED_PDR_STATUS :
				sendRepeatedPdrStatus(msg.replyTo);
				break;
				
			case CM_REQUEST_SETUP_REPEATED_PDR :
				boolean isAllowed = false;
				if(msg.arg1==1){
					isAllowed = true;
				}
				sendSetupRepeatedPdrStatus(isAllowed, msg.arg2, msg.replyTo);
				break;
				
			case CM_REQUEST_SEND_EMAIL:
				handleSendEmail(msg);
				break;  
				
			case CM_REQUEST_PENDING_EVENTS :
				sendPendingEvents(msg.replyTo);
				break;
				
			case CM_REQUEST_GET_WEATHER_REPORTS:  
				handleWeatherRequest(msg);
				break;   
				
			case CM_TRANSFER_STATUS :
				sendTransferStatus(msg.replyTo);
				break;	
				
			case CM_REQUEST_SEND_COMMAND_RESPONSE:
				handleCommandResponse(msg);
				break;
				
			case CM_REQUEST_SEND_CRASH_REPORT :
				Logger.debug(TAG, "Crash report request");
				handleSendCrashReport(msg);
				break;
			
			case CM_REQUEST_SEND_FILE:   					
                Logger.debug(TAG, "CM_REQUEST_SEND_FILE");
				handleSendFile(msg);				
				break;
				
			case CM_REQUEST_SEND_ZONE_LIST:
				Log.d(TAG, "Zone List Request:");
				handleSendZoneList(msg);
				break;
				
			case CM_REQUEST_SEND_FORM :
				Logger.debug(TAG, "Case CM_REQUEST_SEND_FORM");
				handleSendForm(msg);
				break;
				
			case CM_REQUEST_GET_RECEIVED_EMAIL:   
				if(msg.replyTo!=null){
					Cursor c = ContentGateway.getReceivedByType(this, 0);
					if(c!=null){
						if(c.moveToFirst()) {
							while(!c.isAfterLast()) {
								long id = c.getLong(c.getColumnIndex("_ID"));
								long emailid = c.getLong(c.getColumnIndex("REF_ID"));
								Cursor email = ContentGateway.getEmail(this, emailid);
								if(email!=null && email.moveToFirst()) {
									EmailMessage toSend = new EmailMessage();
									String idStr = email.getString(email.getColumnIndex("EMAIL_TO"));
									toSend.setTo(idStr);
									idStr = email.getString(email.getColumnIndex("CC"));
									toSend.setCc(idStr);
									idStr=email.getString(email.getColumnIndex("BODY"));
									toSend.setBody(idStr);
									idStr=email.getString(email.getColumnIndex("SUBJECT"));
									toSend.setSubject(idStr);
									idStr=email.getString(email.getColumnIndex("EMAIL_FROM"));
									toSend.setFrom(idStr);
									
									Bundle data2 = new Bundle();
									toSend.saveToBundle(data2);
									
									Message message = Message.obtain(null, 5);									
									message.setData(data2);
									try {
										msg.replyTo.send(message);
										// The status client only peeks; received mail is kept for the others
										if(msg.replyTo.equals(clientMessenger)){
											break;
										}
										ContentGateway.deleteEmail(this, emailid);
										ContentGateway.deleteReceived(this, id);
										
									} catch (RemoteException e1) {
										Logger.debug(TAG, "RemoteException sending message: " + e1);
									}finally{
										if(email!=null){
											email.close();	
										}
									}
								}
								c.moveToNext();
							}
						}
						c.close();
					}
				}
				break;
				
			case CM_REQUEST_GET_RECEIVED_WEATHER_REPORT:   
				if(msg.replyTo!=null){
					Cursor c = ContentGateway.getReceivedByType(this, 1);
					if(c!=null){
						if(c.moveToFirst()) {
							while(!c.isAfterLast()) {
								long id = c.getLong(c.getColumnIndex("_ID"));
								long reportid = c.getLong(c.getColumnIndex("REF_ID"));
								Cursor report = ContentGateway.getWeatherReport(this, reportid);
								if(report!=null && report.moveToFirst()) {
									Bundle data2 = new Bundle();
									long reqId = report.getLong(report.getColumnIndex("REQUEST_ID"));
									data2.putLong("key_weather_id", reqId);
									String forecast = report.getString(report.getColumnIndex("FORECAST"));
									data2.putString("key_weather_forecast", forecast);
									
									Message message = Message.obtain(null, 6);									
									message.setData(data2);
									try {
										msg.replyTo.send(message);
										if(msg.replyTo.equals(clientMessenger)){
											break;
										}
										ContentGateway.deleteWeatherReport(this, reportid);
										ContentGateway.deleteReceived(this, id);
									} catch (RemoteException e1) {
										Logger.debug(TAG, "RemoteException sending message: " + e1);
									}
								}
								if(report!=null){
									report.close();	
								}								
								c.moveToNext();
							}
						}
						c.close();
					}
				}
				break;		
						
			case CM_REQUEST_CANCEL_REQUEST:   
				if((msg.getData() != null)) {
					long requestId = msg.getData().getLong("key_cm_id");					
                    Logger.debug(TAG, "Request " + requestId + " cancelled.");
					ContentGateway.processAndDeleteRequest(this, requestId);
					if (currentRequestId == requestId) {
                        Logger.debug(TAG, "Resetting current request." );
						clearCurrentRequest();
						try {
							thoriumService.deleteSendingMessage();
						} catch (ThoriumException e) {
                            Logger.error(TAG, "Error deleting sending message");
						}
					}
				}
				break;
				
			case CM_REQUEST_OPERATING_STATUS:
				sendOperatingStatus(msg.replyTo);
				break;
				
			case CM_REQUEST_SEND_ALERT:
				if(alertPending) {
					try {
						thoriumService.sendMessage(MessageType.ALERT, networkType);
						alertPending = false;
					} catch (ThoriumException e) {
						e.printStackTrace();
					}
				}
				break;
				
			case CM_REQUEST_CLEAR_PREFERENCES:
				SharedPreferences.Editor edit = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
				edit.remove("cmservice_key_mac_addr");
				edit.commit();
				break;
				
			case CM_REQUEST_RUN_DIAGNOSTICS:
				String filename = null;
				int cc = -1;
				String message = null;
				short requestId = -1;				
				int status = 2;
				
				if(msg.getData() != null) {
					filename = msg.getData().getString(
							"key_file_local_path");
					requestId = msg.getData().getShort(
							"key_client_id");
					
					if(filename != null && filename.trim().length() > 0) {
						File file = new File(filename);
						if(file.exists()) {
							if(!"Demo".contains("Logging")) {
								int requestCode = 0;
								int iteration = 0;
								while(iteration < 3) {
									try {
										String result = thoriumService.runDtePing(createPingCommand());
										
										FileWriter writer = new FileWriter(file, true);
										
										if(!TextUtils.isEmpty(result)) {
											writer.write(result);
										} else {
											writer.write("Unable to get DTEPingAB data\n");
										}
										
										if(thoriumService instanceof AbstractThoriumService) {
											EventResult eventResult = ((AbstractThoriumService)thoriumService).getLastEventResult();
											
											if(eventResult  != null)
											{
												eventResult.writeTo(writer);
											}
										}										
										
										new PrintWriter(writer).write("\nPending Requests: " + ContentGateway.countPendingReceived(this) + "\n");
										
										requestCode = 0;
										status = 1;
										writer.close();
									} catch (IOException e1) {
										requestCode = -1;
										status = 2;
										message = e1.getMessage();
									} catch (ThoriumException e2) {
										requestCode = -2;
										status = 2;
										message = e2.getMessage();
									} 
									if (requestCode == 0) {
										break;
									} else {
										Logger.debug(TAG, "Retrying DTEPing (" + iteration + ") due to error: " + message);
										iteration++;
										if(iteration < 3) {
											try {
												Thread.sleep(10 * 1000);
											} catch (InterruptedException e) {
												break;
											}
										}
									}
								}
								cc = requestCode;
							
								if(requestCode == -2){
									try {
										FileWriter writer = new FileWriter(file, true);
										PrintWriter pw = new PrintWriter(writer);
										pw.append("Error running DTE Ping:\n\t" + message);
										pw.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
							} else {
								status = 1;
								cc = 0;
								message = null;
							}
							StringBuilder builder = new StringBuilder();
							try {
								BufferedReader reader = new BufferedReader(new FileReader(file));
								String line;
								do {
									line = reader.readLine();
									if(line != null) {
										builder.append(line).append("\n");
									}
								} while (line != null);
								reader.close();
							} catch (FileNotFoundException e) {
								builder.append("File does not exist!");
							} catch (IOException e) {
								builder.append("Error reading file: " + e);
							}							
							
							// Prefer TCP when a network is available, else send over TST
							if (NetworkUtils.isNetworkAvailable(this))
							{
								Log.d(TAG, "Sending diagnostic file by TCP");
								String cmd2Send = "RunDiagnostics.txt";
								int msgType = 1;
								
								// Check if we are dealing with a system report
								if(builder.toString().startsWith("RunDiagnosticsLight"))
								{
									cmd2Send = "RunDiagnosticsLight.txt";
									msgType = 13;
									
								}
								
								runAdminCommand(getApplicationContext(), requestId, msgType, cmd2Send, builder.toString());
								
							} 
							else 
							{
								
								if(thoriumService.isConnected()) 
								{
									int count = (int) ((builder.length() / 1500) + 1);
									Log.d(TAG, "Sending diagnostic file by TST.  Count: " + count);
									ContentGateway.insertRequestWithMessage(this, -1, 13, builder.toString(), (count * 65536) + requestId);
								}
							}
						} else {
							cc = -1;
							message = "No filename provided for writing report.";						
						}
					} else {
						cc = -1;
						message = "No filename provided for writing report.";
					}
				} else {
					cc = -1;
					message = "No filename provided for writing report.";
				}
				
				if (msg.replyTo != null) {
					try {
						Message response = Message.obtain(null,
								2);
						Bundle b = new Bundle();
						b.putInt("key_request_status", status);
						b.putInt("key_request_code", cc);
						b.putString("key_request_message", message);
						response.setData(b);
						msg.replyTo.send(response);
					} catch (RemoteException e1) {
						Logger.errorWithStackTrace(TAG, "Error replying to run diagnostics: ", e1);
					}					
				}
				break;

				
			case CM_REQUEST_STOP_COMM_LOG:
				if(thoriumService != null) {
					thoriumService.stopCommLog();
				}
				break;
				
			case CM_REQUEST_SEND_COMM_LOG:
				if(thoriumService != null) {
					File commLog = new File(getFilesDir(), "Comm.log");
					
					try {
						thoriumService.startCommLog(commLog);
					} catch (IOException e) {
						Logger.errorWithStackTrace(TAG, "Error starting comm logging: ", e);
					}
				}
				break;
				
			case CM_REQUEST_GET_MARLIN_WEATHER_REPORTS:
                Logger.debug(TAG, "CM_REQUEST_GET_MARLIN_WEATHER_REPORTS");
				sendMarlinWeatherStatus(msg.replyTo);
				break;
				
			case CM_REQUEST_STOP_SERVICE:
				if(thoriumService != null) {
					try {
						String securityCode = msg.getData().getString("SECURITY_CODE");
						Log.d(TAG, "SecurityCode:" + securityCode);
						
						String result = thoriumService.stopWithSecurityCode(securityCode);
						
						BluetoothDevice device = thoriumService.getConnectedDevice();
						thoriumService.disconnect();
						this.clearCurrentRequest();
						
						SharedPreferences.Editor edit2 = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
						edit2.remove("cmservice_key_mac_addr");
						edit2.commit();
						
						if(clientMessenger != null) {
							Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, thoriumId2);
							try {
								clientMessenger.send(alertMsg);
								
								alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
								clientMessenger.send(alertMsg);
							} catch (RemoteException e) {
								Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
							}
						}
						if(msg.replyTo != null && !msg.replyTo.equals(clientMessenger)) {
							Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, thoriumId2);
							try {
								msg.replyTo.send(alertMsg);
								
								alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
								msg.replyTo.send(alertMsg);
							} catch (RemoteException e) {
								Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
							}
						}
						
						Log.d(TAG, "Response STOP:" + result);
						if(result!=null && result.contains("OK")){
							Toast.makeText(getApplicationContext(), "Result OK", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), "Result NG", Toast.LENGTH_LONG).show();
						}
						
						thoriumService.disconnect();					
					} catch (ThoriumException e) {
						e.printStackTrace();
					}
				}
				break;
					
				case CM_REQUEST_SETUP_AUTO_CONNECTION:
					Logger.debug(TAG, "Disabling BT...");
					bluetoothAdapter.disable();
					
					Logger.debug(TAG, "Enabling BT...");
					bluetoothAdapter.enable();
					
					String mac = preferences.getString("cmservice_key_mac_addr", "");
					if (StringUtils.isNotEmpty(mac)) {
						final BluetoothDevice device = bluetoothAdapter
								.getRemoteDevice(mac);
						
						if(device != null) {
							Logger.debug(TAG, "Device found " + mac);
							Message alertMsg = Message.obtain();
							alertMsg.what = CM_CONNECT;
							alertMsg.obj = device;
							
							try {
								Logger.debug(TAG, "Send connection message");
								localMessenger.send(alertMsg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}					
				break;	

				default:
					return false;
		}		
		
		return true;
	}

	
	
	
}
