/*
 * Runs as a long-lived foreground service that turns a panic trigger into repeated SMS messages
 * carrying the phone's position to a stored contact list, and answers position requests that
 * arrive by SMS. Triggers come from a "Command" extra in the start intent, from five screen on/off
 * broadcasts in quick succession, or from incoming SMS bodies with the alarm or GPSPOS keywords.
 * ActivateGPS clears the position, sets request flags and starts GPS updates. A one-second timer
 * then waits for a position or a timeout, and either starts the SMS timer through SetAlarm or
 * replies once through SendSMS. The receivers, the location listener and both Timer threads share
 * the fields, and the alarm flags are mirrored in default SharedPreferences so that a restarted
 * service resumes an active alarm until CancelAlarm clears them.
 */
package com.talmenia.botondepanico;

import Library.Strings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class MainService extends Service implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener 
{
	private static final String TAG = "BotonDePanicoService";
	/**
	 * Shared by startForeground and Notificate, so each status update replaces the one foreground
	 * notification instead of adding another.
	 */
	private static int pvintNotificationID = 1234;
	/**
	 * Set by the one-second task once any nonzero coordinate has arrived; it ends the GPS wait
	 * before the timeout runs out.
	 */
	private boolean pvbooGPSLock = false;
	/**
	 * An alarm is waiting for a position; the one-second task clears it when it hands over to
	 * SetAlarm.
	 */
	private boolean pvbooREQAlarm = false;
	/**
	 * An alarm is in progress; it blocks new PANIC and power-button triggers and keeps the minute
	 * task sending until CancelAlarm clears it.
	 */
	private boolean pvbooSENDAlarm = false;
	/**
	 * An alarm arrived by SMS; while true the one-second task plays an alert tone on every tick.
	 */
	private boolean pvbooRECVAlarm = false;
	/**
	 * A GPSPOS reply is waiting for a position; the one-second task clears it just before calling
	 * SendSMS.
	 */
	private boolean pvbooREQGPSPOS = false;
	/**
	 * Busy flags that each timer task sets at the start of a run and clears at the end.
	 */
	private boolean pvbooSegundoTask = false;
	private boolean pvbooMinutoTask = false;
	private boolean pvbooPowerButtonEnabled = true;
	/**
	 * Seconds left to wait for a position, reloaded from the "gpstimeout" preference on each
	 * request and decreased once per tick while no position has arrived.
	 */
	private int	pvintGPSTimeout = 0;
	/**
	 * Screen events counted toward the five-press trigger, together with the time of the last
	 * event in milliseconds.
	 */
	private int pvintPowerButtonCount = 0;
	/**
	 * Minutes between rounds of alarm SMS, read when SetAlarm starts the minute timer.
	 */
	private int pvintSMSInterval = 0;
	/**
	 * Rounds of alarm SMS still to send; the minute task calls CancelAlarm when it reaches zero.
	 */
	private int pvintSMSTimeout	= 0;
	private long pvlngPowerButtonTime = System.currentTimeMillis();
	/**
	 * Latest accepted position; zero in both coordinates means that no position has arrived since
	 * ActivateGPS reset them.
	 */
	private double pvdblLat = 0;
	private double pvdblLon = 0;
	/**
	 * Last known position taken from the fused location client when it connects, used when no live
	 * position is available.
	 */
	private double pvdblLastLat = 0;
	private double pvdblLastLon = 0;
	/**
	 * Body and sender of the SMS being processed; the sender number is also the target that
	 * SendSMS checks, and SendSMS empties it afterwards.
	 */
	private String pvstrMsgBody = "";
	private String pvstrPhoneNumber = "";
	private String pvstrAndroid_Account = "";
	/**
	 * Display name of the SMS sender from the phone's contacts, or the raw number when no contact
	 * matches.
	 */
	private String pvstrPhoneNameRequest = "";
	private Context pvobjContext = null;
	protected LocationManager pvobjLocationManager = null;
	protected NotificationManager pvobjNotificationManager = null;
	/**
	 * Non-null only while GPS updates are registered, and every removal of updates is guarded by
	 * this null check.
	 */
	private LocationListener pvclsLocationListener = null;
	private Timer pvtrmSegundo = null;
	private TimerTask pvtrmSegundoTask = null;
	private Timer pvtrmMinuto = null;
	private TimerTask pvtrmMinutoTask = null;
	private SmsReceiver pvobjSMSReceiver = null;
	private PowerButtonHandler pvobjPowerButtonHandler = null;
	private ToneGenerator pvobjToneGenerator = null;
	/**
	 * Built while the service object is created, so it posts to the thread that created it, which
	 * lets toasts requested from Timer threads appear there.
	 */
	private Handler pvclsToastHandler = new Handler();
	private GoogleApiClient pvclsGoogleApiClient = null;
	/**
	 * Command names must match the first "|"-separated field of the "Command" extra exactly;
	 * valueOf throws for any other text, and the outer catch of onStartCommand logs it.
	 */
	private enum CommandsFromActivity {
		PANIC, 
		STOPALARM, 
		REQUESTGPSPOS, 
		STOPSERVICE,
		POWERBUTTON
	};
	/**
	 * Action of the status broadcasts; the "Message" extra is "code|text", where 1 carries a
	 * position or GPS status, 2 announces a cancelled alarm and 3 a requested alarm.
	 */
	public static final String BROADCAST_ACTION = "com.talmenia.botondepanico.displayevent";
	/**
	 * Zero time and 40 meters: the GPS provider may report as often as it likes, but only after
	 * the device has moved 40 m.
	 */
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 0; // Milliseconds
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 40; // Meters
	
	/**
	 * Treats every SCREEN_ON and SCREEN_OFF broadcast as one press of the power button.
	 */
	private class PowerButtonHandler extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (pvbooPowerButtonEnabled == true) {
					// A gap of more than 1000 ms starts a new run. For example, events at 0, 400,
					// 800, 1200 and 1600 ms reach five and raise the alarm, while a 1500 ms pause
					// anywhere drops the count back to one.
					if (System.currentTimeMillis() - pvlngPowerButtonTime > 1000) { // more than 1 secs, reset pvintPowerButtonCount
						pvintPowerButtonCount = 0;
					}
					pvlngPowerButtonTime = System.currentTimeMillis();
					pvintPowerButtonCount++;
					
					Log.v(TAG, "Power button clicked " + pvintPowerButtonCount);
					
					if (pvintPowerButtonCount >= 5) {
						if (pvbooSENDAlarm == false) {  // if no alarm has been sent
							ActivateGPS(1); // 1 - Regular alarm request
						}
						// The count is reset even when an alarm is already active, so the next
						// trigger needs another five presses.
						pvintPowerButtonCount = 0;
					}
				}	
			}
			catch (Exception er) {
				Log.e(TAG, "PowerButtonHandler onReceive " + er.toString());
			}
		}
	}
	
	/**
	 * Handles SMS_RECEIVED broadcasts; each PDU in the "pdus" extra is decoded and checked as a
	 * separate message.
	 */
	private class SmsReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle lcobjExtras = intent.getExtras();
				Object[] lcobjSMSExtras;
				SmsMessage lcobjSMSMsg;
				
				if (lcobjExtras != null) {
					SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
					lcobjSMSExtras = (Object[]) lcobjExtras.get("pdus");
			
					for (int lcintI = 0; lcintI < lcobjSMSExtras.length; lcintI++) {
						lcobjSMSMsg = SmsMessage.createFromPdu((byte[]) lcobjSMSExtras[lcintI]);
						pvstrMsgBody = lcobjSMSMsg.getMessageBody();
						pvstrPhoneNumber = lcobjSMSMsg.getDisplayOriginatingAddress();
						
						// Messages starting with either alarm keyword count as a received alarm
						// and get the sender's contact name looked up.
						if (Strings.SYSSTRLEFT(pvstrMsgBody, 6).equals("ALARMA") || Strings.SYSSTRLEFT(pvstrMsgBody, 15).equals("COMMUNITY ALARM")) {
							Log.v(TAG, "SMS ALARM received " + pvstrPhoneNumber + " - " + pvstrMsgBody);
							// From the next tick on, the one-second task starts the alert tone.
							pvbooRECVAlarm = true;
							
							GetContactByPhoneNumber(pvstrPhoneNumber);
							
							SharedPreferences.Editor lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
							   
							// Persisting the flag and the sender name lets onCreate restore
							// pvbooRECVAlarm after the service restarts.
							lcclsSharedPreferencesEditor.putBoolean("AlarmReceived", true);
							lcclsSharedPreferencesEditor.putString("UserData", pvstrPhoneNameRequest);
							lcclsSharedPreferencesEditor.commit();
							
							Notificate(pvstrPhoneNameRequest + " " + Strings.SYSSTRMID(pvstrMsgBody, 9), true);
						}
						
						// Checked separately from the alarm keywords. The later SendSMS replies to
						// pvstrPhoneNumber only if that number is also in the stored contact list.
						if (Strings.SYSSTRLEFT(pvstrMsgBody, 6).equals("GPSPOS")) {
							Log.v(TAG, "SMS GPSPOS received " + pvstrPhoneNumber + " - " + pvstrMsgBody);
							
							GetContactByPhoneNumber(pvstrPhoneNumber);
							
							ActivateGPS(2); // 2 - SMS GPSPOS Requested Alarm
							
							Notificate(pvstrPhoneNameRequest + " - " + pvstrMsgBody, true);
						}
					}
				}
			}
			catch (Exception er) {
				Log.e(TAG, "SmsReceiver onReceive " + er.toString());
			}
		}
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent vlclsIntent) {
		return null;
	}


	/**
	 * Registers both receivers for the whole life of the service, starts the fused location client
	 * and, if the persisted "Alarm" flag is set, restarts the alarm.
	 */
	@Override
	public void onCreate() {
		
		try {
			pvobjContext = this;
			
			// First Google account on the device, an empty string when there is none, or
			// "DESCONOCIDO" on error.
			pvstrAndroid_Account	= GetAccount("com.google");
			
			pvobjSMSReceiver = new SmsReceiver();
			IntentFilter lcobjSMSReceiver = new IntentFilter();
			lcobjSMSReceiver.addAction("android.provider.Telephony.SMS_RECEIVED");
			registerReceiver(pvobjSMSReceiver, lcobjSMSReceiver);
			
			pvobjPowerButtonHandler = new PowerButtonHandler();
			IntentFilter lcobjPowerButton = new IntentFilter();
			// Screen on/off broadcasts are delivered only to receivers registered at run time,
			// which is why this happens here rather than in a manifest.
			lcobjPowerButton.addAction("android.intent.action.SCREEN_ON");
			lcobjPowerButton.addAction("android.intent.action.SCREEN_OFF");
			registerReceiver(pvobjPowerButtonHandler, lcobjPowerButton);
			
			pvobjNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (pvclsGoogleApiClient == null) {
	            pvclsGoogleApiClient = new GoogleApiClient.Builder(this)
	                    .addConnectionCallbacks(this)
	                    .addOnConnectionFailedListener(this)
	                    .addApi(LocationServices.API)
	                    .build();
	            // Connects in the background; onConnected later fills in the last known position.
	            pvclsGoogleApiClient.connect();
			}
			
			SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// True means an alarm was active when the service last stopped. ActivateGPS(1) then
			// resets the position and timeout and sets pvbooSENDAlarm again.
			boolean lcbooAlarmActivated	= lcclsSharedPreferences.getBoolean("Alarm", false);
			pvbooRECVAlarm = lcclsSharedPreferences.getBoolean("AlarmReceived", false);
			
			if (lcbooAlarmActivated == true) {
				ActivateGPS(1); // 1 - Regular alarm request
			}
			
			pvbooPowerButtonEnabled = lcclsSharedPreferences.getBoolean("powerbuttonenabled", true);
			
			Notificate(GetText(110), false);
			
			Log.v(TAG, "onCreate Service");
		}
		catch (Exception er) {
			Log.e(TAG, "onCreate " + er.toString());
		}
	}

	/**
	 * Commands arrive as "TYPE|param"; for example "REQUESTGPSPOS|5550102030" gives the type
	 * REQUESTGPSPOS and the number as the parameter. START_STICKY asks the system to restart the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent vlclsIntent, int flags, int startId) {
		try {
			//Fired from an activity
			if (vlclsIntent != null && vlclsIntent.hasExtra("Command")) {
				String lcstrMessage = vlclsIntent.getStringExtra("Command");
				String lcstrType = Strings.SYSSTRPARSE(lcstrMessage, "|", 1);
				String lcstrParam1 = Strings.SYSSTRPARSE(lcstrMessage, "|", 2);
				CommandsFromActivity lcclsCommand = CommandsFromActivity.valueOf(lcstrType);
				
				switch (lcclsCommand) {
					case PANIC:
						// A PANIC is ignored while an alarm is already being sent.
						if (pvbooSENDAlarm == false) {  // if no alarm has been sent
							ActivateGPS(1); // 1 - Regular alarm request
						}
					break;
					
					case STOPALARM:
						CancelAlarm();
					break;
					
					case REQUESTGPSPOS:
						RequestGPSPosSMS(lcstrParam1);
					break;
			
					case STOPSERVICE:
						// Only drops foreground status and removes its notification; the timers
						// and receivers keep running.
						stopForeground(true);
					break;
		
					case POWERBUTTON:
						SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
						// Reloads the preference after the activity has changed it.
						pvbooPowerButtonEnabled = lcclsSharedPreferences.getBoolean("powerbuttonenabled", true);
					break;
				}
			}
			//Started without a command (first start or STICKY restart)
			else {
				// Without a command the service enters the foreground with a notification that
				// reopens MainActivity, then starts the one-second timer.
				Intent lcclsIntent = new Intent(this, MainActivity.class);
				lcclsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			    PendingIntent pi = PendingIntent.getActivity(this, 0, lcclsIntent, 0);
				
				Notification lcclsNotification = new Notification(R.drawable.ic_launcher, GetText(112), System.currentTimeMillis());
				
				lcclsNotification.setLatestEventInfo(this, GetText(112), GetText(100), pi);
				
				startForeground(pvintNotificationID, lcclsNotification);

				// From here on, uncaught exceptions on any thread without its own handler are only
				// logged.
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
						Log.e(TAG, "run uncaughtException paramThread:" + paramThread + ", paramThrowable:" + paramThrowable);
					}
				});
				
				pvtrmSegundo = new Timer("TimerSegundo");
                
				// Each tick drives the alert tone, stops GPS when nothing needs it, and decides
				// when a pending request can go ahead.
				pvtrmSegundoTask = new TimerTask() {
					public void run() {
						try {
							if (pvbooSegundoTask == false) {
								pvbooSegundoTask = true;
								
								if (pvbooRECVAlarm == true) {
									// The generator is created on the first tick of a received
									// alarm and released on the first tick after the flag clears.
									if (pvobjToneGenerator == null) {
										pvobjToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
									}
									pvobjToneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
								}
								else {
									if (pvobjToneGenerator != null) {
										pvobjToneGenerator.release();
										pvobjToneGenerator = null;
									}
								}
								
								// Stops GPS updates only when no alarm is active and no GPSPOS
								// reply is pending, for example on the tick after CancelAlarm.
								if (pvbooSENDAlarm == false && pvbooREQGPSPOS == false) {  // DISABLE GPS ACTUALIZATION IF SENT ALREADY
									if (pvclsLocationListener != null) {
										pvobjLocationManager.removeUpdates(pvclsLocationListener);
										pvclsLocationListener = null;
									}
								}
								
								if (pvbooREQAlarm == true || pvbooREQGPSPOS == true) {
									// Any nonzero coordinate counts as a position; ActivateGPS
									// zeroes both, so only a position received after the request
									// qualifies.
									if (pvdblLat != 0 || pvdblLon != 0) {
										pvbooGPSLock = true;
									}
									
									// With the default "30" the wait lasts about 30 ticks, that is
									// about 30 seconds.
									if (pvbooGPSLock == false) {
										pvintGPSTimeout--;
									}
									
									if (pvbooGPSLock == true || pvintGPSTimeout <= 0) {
										// When both requests are pending, the alarm goes first.
										// The GPSPOS reply follows on a later tick, once the lock
										// is set or the timeout, already at or below zero, is
										// checked again.
										if (pvbooREQAlarm == true) {
											pvbooREQAlarm = false;
											SetAlarm();
										}
										else {
											pvbooREQGPSPOS = false;
											SendSMS();
										}
									}
								}
								
								pvbooSegundoTask = false;
							}
						}
						catch (Exception er) {
							Log.e(TAG, "TimerSegundo run " + er.toString());
						}
					}
				};
				
				// First run after one second, then once per second.
				pvtrmSegundo.schedule(pvtrmSegundoTask, 1000, 1000);
				
				MessageBox(GetText(110));
				
				Log.v(TAG, "onStart Service");
			}
		}
		catch (Exception er) {
			Log.e(TAG, "onStartCommand " + er.toString());
		}
		
		return(START_STICKY);
	}
	

	/**
	 * Stops both timers first so that no task runs against the resources released after them, then
	 * unregisters the receivers that onCreate registered.
	 */
	@Override
	public void onDestroy() {
		try {			
			if (pvtrmSegundo != null) {
				pvtrmSegundo.cancel();
				pvtrmSegundo = null;
			}
			
			if (pvtrmMinuto != null) {
				pvtrmMinuto.cancel();
				pvtrmMinuto = null;
			}
			
			if (pvobjNotificationManager != null) {
				pvobjNotificationManager.cancelAll();
				pvobjNotificationManager = null;
			}
			
			if (pvclsLocationListener != null) {
				pvobjLocationManager.removeUpdates(pvclsLocationListener);
				pvclsLocationListener = null;
				pvobjLocationManager = null;
			}
			
			if (pvobjToneGenerator != null) {
				pvobjToneGenerator.release();
				pvobjToneGenerator = null;
			}
			
			unregisterReceiver(pvobjSMSReceiver);
			
			unregisterReceiver(pvobjPowerButtonHandler);
			
			// The toast is posted to the handler, so it appears shortly after the service is gone.
			MessageBox(GetText(111));
			
			Log.v(TAG, "onDestroy Service");
		}
		catch (Exception er) {
			Log.e(TAG, "onDestroy " + er.toString());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration vlclsNewConfig) {
		super.onConfigurationChanged(vlclsNewConfig);
	}

	/**
	 * Keeps the last known position as the last-resort coordinates for alarm and GPSPOS messages.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
        Location lcclsLastLocation = LocationServices.FusedLocationApi.getLastLocation(pvclsGoogleApiClient);
        
        if (lcclsLastLocation != null) {
        	pvdblLastLat = lcclsLastLocation.getLatitude();
        	pvdblLastLon = lcclsLastLocation.getLongitude();
        }
	}
	
	@Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
	
	/**
	 * Reposts the single notification with pvintNotificationID; both branches mark it ongoing, and
	 * only the vibrate variant adds the pattern.
	 */
	private void Notificate(String vlstrMensaje, boolean vlbooVibrate) {
		try {
			Notification lcclsNotification = new Notification(R.drawable.ic_launcher, GetText(112), System.currentTimeMillis());
			
			if (vlbooVibrate == true) {
				lcclsNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				// The pattern waits 100 ms, vibrates for 200 ms, then pauses for 300 ms.
				lcclsNotification.vibrate = new long[] {100, 200, 300};
			}
			else {
				lcclsNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
						
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for MainActivity, so the
			// notification always opens the activity.
			PendingIntent lcclsIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
					
			lcclsNotification.setLatestEventInfo(this, GetText(112), vlstrMensaje, lcclsIntent);
					
			pvobjNotificationManager.notify(pvintNotificationID, lcclsNotification);
		}
		catch (Exception er) {
			Log.e(TAG, "Notificate " + er.toString());
		}
	}

	/**
	 * Receives GPS updates and publishes a position into pvdblLat and pvdblLon only when
	 * isBetterLocation accepts it against the previous reading.
	 */
	private class MyLocationListener implements LocationListener {
		private static final int TWO_MINUTES = 1000 * 60 * 2;
		private Location pvobjLastLocation = null;
        
		/**
		 * A reading wins if there is no previous one, if it is more than two minutes newer, or if
		 * it is not more than two minutes older and more accurate, newer and not less accurate, or
		 * newer, at most 200 m less accurate and from the same provider. For example, a reading 30
		 * s newer with 50 m accuracy against an old 20 m passes only by the last rule.
		 */
		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
			boolean lcbooResponse = false;
			
			if (currentBestLocation == null) {
				// A new location is always better than no location
				lcbooResponse = true;
			} else {
				try {
					// Check whether the new location fix is newer or older
					long timeDelta = location.getTime() - currentBestLocation.getTime();
					boolean isSignificantlyNewer 	= timeDelta > TWO_MINUTES;
					boolean isSignificantlyOlder 	= timeDelta < -TWO_MINUTES;
					boolean isNewer 				= timeDelta > 0;
		
					// If it's been more than two minutes since the current location, use the new location because the user has likely moved
					if (isSignificantlyNewer) {
						lcbooResponse = true;
							// If the new location is more than two minutes older, it must be worse
					}
					else if (isSignificantlyOlder) {
						lcbooResponse = false;
					}
					else {
						// Check whether the new location fix is more or less accurate
						int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
						boolean isLessAccurate 					= accuracyDelta > 0;
						boolean isMoreAccurate 					= accuracyDelta < 0;
						boolean isSignificantlyLessAccurate 	= accuracyDelta > 200;
		
						// Check if the old and new location are from the same provider
						boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		
						// Determine location quality using a combination of timeliness and accuracy
						if (isMoreAccurate) {
							lcbooResponse = true;
						}
						else if (isNewer && !isLessAccurate) {
							lcbooResponse = true;
						}
						else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
							lcbooResponse = true;
						}
					}
				}
				catch (Exception er) {
					MessageBox("isSameProvider " + er.toString());
				}
			}
			
			return(lcbooResponse);
		}
        
		/** Checks whether two providers are the same */
		private boolean isSameProvider(String provider1, String provider2) {
			boolean lcbooResponse = false;
			
			if (provider1 == null) {
				lcbooResponse = provider2 == null;
			}
			else {
				try {
					lcbooResponse = provider1.equals(provider2);
				}
				catch (Exception er) {
					MessageBox("isSameProvider " + er.toString());
				}
			}
			
			return(lcbooResponse);
		}
        
        @Override
		public void onLocationChanged(Location location) {
			try {
				if (isBetterLocation(location, pvobjLastLocation) == true) {
					double lcdblLat = location.getLatitude();
					String lcstrLat = Strings.SYSFORMAT(lcdblLat, "##0.000000");
					double lcdblLon = location.getLongitude();
					String lcstrLon = Strings.SYSFORMAT(lcdblLon, "##0.000000");
					// Speed in m/s times 3.6 gives km/h, so 10 m/s logs as 36.
					int lcintSpeed = (int)(location.getSpeed() * 3.6);
					
					if (pvdblLat != lcdblLat || pvdblLon != lcdblLon) {
						pvdblLat = lcdblLat;
						pvdblLon = lcdblLon;
						
						BroadCastToActivity("1|Lat:" + lcstrLat + " Lon:" + lcstrLon);
						
						Log.v(TAG, "Pos Lat:" + lcstrLat + ",Lon:" + lcstrLon + ",Vel:" + lcintSpeed);
					}
				}
				
				// Stored even when rejected, so each reading is compared with the one just before
				// it, not with the last accepted one.
				pvobjLastLocation = location;
			}
			catch (Exception er) {
				MessageBox("onLocationChanged " + er.toString());
			}
        }

        @Override
		public void onProviderDisabled(String provider) {
         	try {
				MessageBox(GetText(121));
         		BroadCastToActivity("1|" + GetText(121));
			}
			catch (Exception er) {
				Log.e(TAG, "onProviderDisabled " + er.toString());
			}
        }

        @Override
		public void onProviderEnabled(String provider) {
        	try {
				MessageBox(GetText(122));
				BroadCastToActivity("1|" + GetText(122));
			}
			catch (Exception er) {
				Log.e(TAG, "onProviderEnabled " + er.toString());
			}
        }

        @Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					try {
						BroadCastToActivity("1|" + GetText(118));          		
					}
					catch (Exception er) {
						Log.e(TAG, "onStatusChanged " + er.toString());
					}
 	      		break;
					
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					try {
						BroadCastToActivity("1|" + GetText(119));
					}
					catch (Exception er) {
						Log.e(TAG, "onStatusChanged " + er.toString());
					}
  	      		break;
					
				case LocationProvider.AVAILABLE:
					try {
						BroadCastToActivity("1|" + GetText(120));
					}
					catch (Exception er) {
						Log.e(TAG, "onStatusChanged " + er.toString());
					}
 	      		break;
			}
        }
	}
	
	/**
	 * Called for every trigger; it clears the last position so that the one-second task waits for
	 * a new one, then (re)registers GPS updates.
	 */
	private void ActivateGPS(int vlintRequestType) {
		/*
		 * 1 - Regular alarm request
		 * 2 - SMS GPSPOS request
		 */
		try {
			SharedPreferences.Editor lcclsSharedPreferencesEditor;   
			pvdblLat = 0;
			pvdblLon = 0;
			pvbooGPSLock = false;
			
			SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			switch (vlintRequestType) {
				case 1: // Regular alarm request
					pvbooREQAlarm = true;
					// Set at once, not after the wait, so repeated triggers are ignored while the
					// alarm waits for GPS.
					pvbooSENDAlarm = true;
				
					// The preferences hold numbers as strings; a non-numeric value throws, and the
					// catch below logs it before GPS updates are requested.
					pvintGPSTimeout = Integer.parseInt(lcclsSharedPreferences.getString("gpstimeout", "30"));
					pvintSMSTimeout = Integer.parseInt(lcclsSharedPreferences.getString("smstimeout", "3"));
					
					lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
			   
					// Persisted so that onCreate restarts the alarm after a restart of the
					// service.
					lcclsSharedPreferencesEditor.putBoolean("Alarm", true);
					lcclsSharedPreferencesEditor.commit();
										
					Notificate(GetText(117), true);
					
					BroadCastToActivity("3|");
					Log.v(TAG, "ActivateGPS Alarm requested. Waiting for GPS data (" + pvintGPSTimeout + " secs) ...");
				break;
				
				// A GPSPOS reply neither marks an alarm as active nor persists anything; only
				// pvbooREQGPSPOS drives it.
				case 2: // SMS GPSPOS request without user interaction
					pvbooREQGPSPOS = true;
					pvintGPSTimeout = Integer.parseInt(lcclsSharedPreferences.getString("gpstimeout", "30"));
					
					Notificate(GetText(123), true);			
					Log.v(TAG, "ActivateGPS GPSPOS requested. Waiting for GPS data (" + pvintGPSTimeout + " secs) ...");
				break;
			}
			
			pvobjLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Removing the previous listener first ensures that repeated triggers never leave two
			// listeners registered.
			if (pvclsLocationListener != null) {
				pvobjLocationManager.removeUpdates(pvclsLocationListener);
			}
            pvclsLocationListener = new MyLocationListener();
            pvobjLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 
                        MINIMUM_TIME_BETWEEN_UPDATES, 
                        MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, 
                        pvclsLocationListener);
		}
		catch (Exception er) {
			Log.e(TAG, "ActivateGPS " + er.toString());
		}
	}
	
	/**
	 * Sends an intent that any receiver registered for BROADCAST_ACTION gets, with the status in
	 * the "Message" extra.
	 */
	private void BroadCastToActivity(String vlstrMessage) {
		try {
			Intent lcclsIntentForBroadCasting = new Intent(BROADCAST_ACTION);
			lcclsIntentForBroadCasting.putExtra("Message", vlstrMessage);
			sendBroadcast(lcclsIntentForBroadCasting);
		}
		catch (Exception er) {
			Log.e(TAG, "BroadCastToActivity " + er.toString());
		}
	}
	
	/**
	 * Returns the name of the first account of the given type, or an empty string when there is
	 * none.
	 */
	private String GetAccount(String vlstrAccountTypeName) {
		String lcstrResponse = "";
		
		try {
		   AccountManager lcclsAccountManager = AccountManager.get(this);
		   Account[]lcarrAccounts = lcclsAccountManager.getAccountsByType(vlstrAccountTypeName);
		   				   
		   if (lcarrAccounts.length > 0) {
			   lcstrResponse = lcarrAccounts[0].name;
		   }
		}
		catch (Exception er) {
			lcstrResponse	= "DESCONOCIDO";
			Log.e(TAG, "BroadCastToActivity " + er.toString());
		}
		
		return(lcstrResponse);
	}
	
	// pvstrPhoneNumber must be set 
	private void SendSMS() {
		try {
			Log.v(TAG, "SendSMS (" + pvstrPhoneNumber + ") ...");
			
			if (!pvstrPhoneNumber.equals("")) {
				SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
				JSONArray lcobjContactData = new JSONArray(lcclsSharedPreferences.getString("Contacts", "[]")); 
			
				if (lcobjContactData.length() > 0) {
					for (int lcintI = 0; lcintI < lcobjContactData.length(); lcintI++){
						JSONArray lcobjContactInfo = (JSONArray) lcobjContactData.get(lcintI);
						
						Log.v(TAG, "ContactInfo '" + OnlyNumbers(lcobjContactInfo.getString(2)) + "' = '" + OnlyNumbers(pvstrPhoneNumber) + "' ? ...");
						
						// Both sides are reduced to digits, so "+1 (555) 010-2030" and
						// "15550102030" match, but "5550102030" does not, because the leading 1 is
						// missing.
						if (OnlyNumbers(pvstrPhoneNumber).equals(OnlyNumbers(lcobjContactInfo.getString(2)))) {
							Log.v(TAG, "SendSMS Sending SMS to " + pvstrPhoneNumber + " ...");
																	
							String lcstrLat;
							String lcstrLon;
							String lcstrMessage;
							
							Notificate(GetText(124), true);
							
							// Position priority is the live position, then the fused client's last
							// location, then the one cached at connect. Both coordinates must be
							// nonzero to use the live one.
							if (pvdblLat != 0 && pvdblLon != 0) {
								// Replacing a decimal comma with a point makes the output the same
								// in every locale, so the zero test below matches "0,000000" as
								// well.
								lcstrLat = Strings.SYSFORMAT(pvdblLat, "##0.000000").replace(",", ".");
								lcstrLon = Strings.SYSFORMAT(pvdblLon, "##0.000000").replace(",", ".");
							}
							else {
								Location lcclsLastLocation = LocationServices.FusedLocationApi.getLastLocation(pvclsGoogleApiClient);
						        
						        if (lcclsLastLocation != null) {
						        	lcstrLat = Strings.SYSFORMAT(lcclsLastLocation.getLatitude(), "##0.000000").replace(",", ".");
						        	lcstrLon = Strings.SYSFORMAT(lcclsLastLocation.getLongitude(), "##0.000000").replace(",", ".");
						        }
						        else {
									lcstrLat = Strings.SYSFORMAT(pvdblLastLat, "##0.000000").replace(",", ".");
									lcstrLon = Strings.SYSFORMAT(pvdblLastLon, "##0.000000").replace(",", ".");
								}
							}
							
							// An all-zero result means that none of the three sources had a
							// position.
							if (lcstrLat.equals("0.000000") && lcstrLon.equals("0.000000")) {
								lcstrMessage = "NO GPS DATA";
							}
							else {
								lcstrMessage = "http://maps.google.com/?q=" + lcstrLat + "," + lcstrLon;
							}
							
							SmsManager sms = SmsManager.getDefault();
							
							// divideMessage splits longer text into parts that
							// sendMultipartTextMessage sends as one message.
							ArrayList<String> smsMsgArray = sms.divideMessage(lcstrMessage);
							sms.sendMultipartTextMessage(lcobjContactInfo.getString(2), null, smsMsgArray, null, null);
							
							Log.v(TAG, "SendSMS " + lcobjContactInfo.getString(2) + " - " + lcstrLat + "," + lcstrLon);
							// Only the first matching contact gets a reply.
							break;
						}
					}
				}
				
				// Cleared whether or not a contact matched, so a later request must set it again.
				pvstrPhoneNumber = "";
			}
		}
		catch (Exception er) {
			Log.e(TAG, "SendSMS " + er.toString());
		}
	}
	
	/**
	 * Keeps only the ASCII digits, for example "+1 (555) 010" becomes "1555010". If there are
	 * none, the input comes back unchanged ("ABC" stays "ABC"), and a null input is caught and
	 * returned as null.
	 */
	private String OnlyNumbers(String vlstrData) {
		String	lcstrResponse	= "";
		
		try {
			for (int lcintI = 0;lcintI < vlstrData.length();lcintI++) {
				if (vlstrData.charAt(lcintI) >= '0' && vlstrData.charAt(lcintI) <= '9') {
					lcstrResponse	= lcstrResponse + vlstrData.charAt(lcintI);
				}
			}
			
			if (lcstrResponse.equals("")) {
				lcstrResponse	= vlstrData;
			}
		}
		catch (Exception er) {
			Log.e(TAG, "OnlyNumbers " + er.toString());
			lcstrResponse = vlstrData;
		}
		
		return(lcstrResponse);
	}
	
	/**
	 * Sends the GPSPOS keyword that SmsReceiver reacts to; an empty number sends nothing.
	 */
	private void RequestGPSPosSMS(String vlstrPhoneNumber) {
		try {
			if (!vlstrPhoneNumber.equals("")) {
				Log.v(TAG, "RequestGPSPosSMS Requesting SMS with GPS position to phone " + vlstrPhoneNumber);
			
				String lcstrMessage = "GPSPOS";
				
				SmsManager sms = SmsManager.getDefault();
				
				ArrayList<String> smsMsgArray = sms.divideMessage(lcstrMessage);
				sms.sendMultipartTextMessage(vlstrPhoneNumber, null, smsMsgArray, null, null);
							
				MessageBox(GetText(126) + vlstrPhoneNumber);
				
				Log.v(TAG, "RequestGPSPosSMS SMS sent to " + vlstrPhoneNumber);
			}
		}
		catch (Exception er) {
			Log.e(TAG, "RequestGPSPosSMS " + er.toString());
		}
	}
	
	/**
	 * Starts the minute timer, which sends the alarm SMS to every stored contact in rounds until
	 * pvintSMSTimeout reaches zero.
	 */
	private void SetAlarm() {
		try {
			SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
			// The interval in minutes becomes the period in milliseconds, so 5 gives 300000 ms. A
			// value of 0 or less makes Timer.schedule throw, and the catch below logs it.
			pvintSMSInterval = Integer.parseInt(lcclsSharedPreferences.getString("smsinterval", "5"));

			pvtrmMinuto = new Timer("TimerMinuto");
                       
			pvtrmMinutoTask = 
				new TimerTask() {
					public void run() {
						try {
							// Once CancelAlarm clears pvbooSENDAlarm, a run that is still
							// scheduled does nothing.
							if (pvbooMinutoTask == false && pvbooSENDAlarm == true) {
								pvbooMinutoTask = true;
								
								Log.v(TAG, "TimerMinuto Sending SMS ...");
								
								Notificate(GetText(113), true);
                				
								SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
								JSONArray lcobjContactData = new JSONArray(lcclsSharedPreferences.getString("Contacts", "[]")); 
                				
								// With an empty contact list nothing is sent and pvintSMSTimeout
								// is not decreased.
								if (lcobjContactData.length() > 0) {
									String lcstrLat;
									String lcstrLon;
                					
									if (pvdblLat != 0 && pvdblLon != 0) {
										lcstrLat = Strings.SYSFORMAT(pvdblLat, "##0.000000").replace(",", ".");
										lcstrLon = Strings.SYSFORMAT(pvdblLon, "##0.000000").replace(",", ".");
									}
									else {
										Location lcclsLastLocation = LocationServices.FusedLocationApi.getLastLocation(pvclsGoogleApiClient);
								        
								        if (lcclsLastLocation != null) {
								        	lcstrLat = Strings.SYSFORMAT(lcclsLastLocation.getLatitude(), "##0.000000").replace(",", ".");
								        	lcstrLon = Strings.SYSFORMAT(lcclsLastLocation.getLongitude(), "##0.000000").replace(",", ".");
								        }
								        else {
											lcstrLat = Strings.SYSFORMAT(pvdblLastLat, "##0.000000").replace(",", ".");
											lcstrLon = Strings.SYSFORMAT(pvdblLastLon, "##0.000000").replace(",", ".");
										}
									}
                					
									for (int lcintI=0; lcintI < lcobjContactData.length(); lcintI++){
										JSONArray lcobjContactInfo = (JSONArray) lcobjContactData.get(lcintI);
										String lcstrMessage;
                                    	
										// Without a position each contact gets a text asking them
										// to expect more information; otherwise the text includes
										// a map link.
										if (lcstrLat.equals("0.000000") && lcstrLon.equals("0.000000")) {
											lcstrMessage = "ALARMA - " +  GetText(116);
										}
										else {
											lcstrMessage = "ALARMA - " + GetText(115) + " - http://maps.google.com/?q=" + lcstrLat + "," + lcstrLon;
										}
                                    	
										Log.v(TAG, "TimerMinuto Sending SMS to " + lcobjContactInfo.getString(2) + " ...");
                                    	
										SmsManager sms = SmsManager.getDefault();
										
										ArrayList<String> smsMsgArray = sms.divideMessage(lcstrMessage);
										
										MessageBox(lcobjContactInfo.getString(2) + " - " + GetText(115) + " - " + lcstrLat + "," + lcstrLon);
										sms.sendMultipartTextMessage(lcobjContactInfo.getString(2), null, smsMsgArray, null, null);
                                    	
										Log.v(TAG, "TimerMinuto " + lcobjContactInfo.getString(2) + " - " + lcstrLat + "," + lcstrLon);
									}
									
									// One decrease per round. With smstimeout 3 and interval 5,
									// rounds run at about 0.1 s, 5 min and 10 min, and then the
									// alarm is cancelled.
									pvintSMSTimeout--;
								
									if (pvintSMSTimeout <= 0) {
										// CancelAlarm cancels this task's own Timer; the run in
										// progress still finishes and clears the busy flag.
										CancelAlarm();
									}
								}
                				
								pvbooMinutoTask = false;
							}
						}
						catch (Exception er) {
							pvbooMinutoTask = false;
							Log.e(TAG, "TimerMinuto run " + er.toString());
						}
					}
				};
                        
			// The first round runs after 100 ms, without waiting a full interval.
			pvtrmMinuto.schedule(pvtrmMinutoTask, 100, pvintSMSInterval * 60000);
		}
		catch (Exception er) {
			Log.e(TAG, "SetAlarm " + er.toString());
		}
	}

	/**
	 * Looks up a text by id in the language set by the "language" preference (1 Spanish, 2
	 * English, 3 Portuguese). An unknown id or language gives an empty string.
	 */
	private String GetText(int vlintResID) {
		String lcstrResponse = "";
		
		try {
			SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			int lcintLanguage = Integer.parseInt(lcclsSharedPreferences.getString("language", "1"));
			// Read only to put the current wait in seconds into texts 117 and 123.
			int lcintGPSTimeout = Integer.parseInt(lcclsSharedPreferences.getString("gpstimeout", "30"));
			
			switch (vlintResID) {
				case 110: // Servicio iniciado
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "BP Servicio iniciado.";
						break;
						case 2: // English
							lcstrResponse = "BP Service started.";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "BP Servi\u00e7o iniciado.";
						break;
					}
 				break;
 					
				case 111: // Servicio detenido
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "BP Servicio detenido.";
						break;
						case 2: // English
							lcstrResponse = "BP Service stoped.";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "BP Servi\u00e7o parado.";
						break;
					}
 				break;
 					
				case 112: // Boton de Panico
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "Bot\u00f3n de P\u00e1nico";
						break;
						case 2: // English
							lcstrResponse = "Panic Button";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Bot\u00e3o de P\u00e2nico";
						break;
					}
 				break;
 					
				case 113: // Enviando SMS
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "Bot\u00f3n de p\u00E1nico presionado. Enviando SMS.";
						break;
						case 2: // English
							lcstrResponse = "Panic button pressed. Sending SMS.";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Bot\u00e3o de p\u00e2nico presionado. Enviando SMS.";
						break;
					}
				break;
					
				case 114: // Lista de usuarios vacia
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "No hay ning\u00fan destinatario de SMS registrado a\u00FAn. Utilice la opci\u00f3n AGREGAR NUEVO USUARIO.";
						break;
						case 2: // English
							lcstrResponse = "There are no SMS users registered yet. Use ADD NEW USER option.";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "N\u00e3o ha nenhum usuario SMS registrado. Use a op\u00e7\u00e3o AGREGAR NOVO USU\u00c1RIO.";
						break;
					}
				break;
					
				case 115: // Se encuentra en problemas
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "se encuentra en problemas";
						break;
						case 2: // English
							lcstrResponse = "needs your help";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "precisa de sua ajuda";
						break;
					}
				break;
				
				case 116: // Se encuentra en problemas - Espere minutos
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "se encuentra en problemas. Espere en breve mas informacion.";
						break;
						case 2: // English
							lcstrResponse = "needs your help. Expect more information soon.";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "precisa de sua ajuda. Espere mais informacoes em breve.";
						break;
					}
				break;
					
				case 117: // Solicitud de alarma. Esperando por datos del GPS (30 segundos).
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "Solicitud de alarma. Esperando por datos del GPS (" + lcintGPSTimeout + " segundos).";
						break;
						case 2: // English
							lcstrResponse = "Alarm requested. Waiting for GPS data (" + lcintGPSTimeout + " seconds).";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Alarme solicitada. Esperando pelos dados do GPS (" + lcintGPSTimeout + " segundos).";
						break;
					}
				break;
					
				case 118: // GPS fuera da servicio
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "GPS fuera de servicio";
						break;
						case 2: // English
							lcstrResponse = "GPS out of service";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "GPS fora de servi\u00e7o";
						break;
					}
				break;
					
				case 119: // GPS no esta disponible
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "GPS no est\u00e1 disponible";
						break;
						case 2: // English
							lcstrResponse = "GPS is unavailable";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "GPS n\u00e3o est\u00e1 dispon\u00edvel";
						break;
					}
				break;
					
				case 120: // CONFIGURACION
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "<u>CONFIGURACI\u00d3N</u>";
						break;
						case 2: // English
							lcstrResponse = "<u>CONFIG</u>";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "<u>CONFIGURA\u00c7\u00c3O</u>";
						break;
					}
				break;
					
				case 121: // GPS apagado
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "GPS apagado";
						break;
						case 2: // English
							lcstrResponse = "GPS off";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "GPS desligado";
						break;
					}
				break;
					
				case 122: // GPS encendido
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "GPS encendido";
						break;
						case 2: // English
							lcstrResponse = "GPS on";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "GPS ligado";
						break;
					}
				break;
				
				case 123: // Solicitud de posicion GPS. Esperando por datos del GPS (30 segundos).
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "Solicitud de posici\u00f3n GPS. Esperando por datos del GPS (" + lcintGPSTimeout + " segundos).";
						break;
						case 2: // English
							lcstrResponse = "GPS position requested. Waiting for GPS data (" + lcintGPSTimeout + " seconds).";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Posi\u00e7\u00e3o GPS solicitada. Esperando pelos dados do GPS (" + lcintGPSTimeout + " segundos).";
						break;
					}
				break;
					
				case 124: // Enviando SMS con posicion de GPS
					switch (lcintLanguage) {
						case 1: // Spanish
							// Uses pvstrPhoneNumber as it is at the call, which is why SendSMS
							// builds this text before clearing the field.
							lcstrResponse = "Enviando SMS con posici\u00f3n de GPS a " + pvstrPhoneNumber;
						break;
						case 2: // English
							lcstrResponse = "Sending SMS with GPS location to " + pvstrPhoneNumber;
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Enviando SMS com posi\u00e7\u00e3o GPS a " + pvstrPhoneNumber;
						break;
					}
				break;
				
				case 125: // Informacion de ubicacion de ...
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "Informaci\u00f3n de ubicaci\u00f3n de ";
						break;
						case 2: // English
							lcstrResponse = "Location info request from ";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Informa\u00e7\u00e3o de localiza\u00e7\u00e3o de ";
						break;
					}
				break;
				
				case 126: // Solicitud de informacion de ubicacion se envio a ...
					switch (lcintLanguage) {
						case 1: // Spanish
							lcstrResponse = "Solicitud de informaci\u00f3n de ubicaci\u00f3n enviada a ";
						break;
						case 2: // English
							lcstrResponse = "Location info request sent to ";
						break;
						case 3: // Portuguese - BR
							lcstrResponse = "Pedido de informa\u00e7\u00e3o de localiza\u00e7\u00e3o enviado a ";
						break;
					}
				break;
				
			}
		}
		catch (Exception er) {
			Log.e(TAG, "GetText " + er.toString());
			lcstrResponse = "";
		}
		
		return(lcstrResponse);
	}
	
	/**
	 * Can be called from any thread: the toast is posted to the handler and shown 200 ms later,
	 * and errors while showing it are ignored.
	 */
	private void MessageBox(final String vlstrMessage) {
		try 
		{
			Runnable lcclsRunnable = new Runnable() 
			{
				@Override
				public void run() 
				{
					try {
						Toast.makeText(getApplicationContext(), vlstrMessage, Toast.LENGTH_SHORT).show();
					}
					catch (Exception er) {

					}
				}
			};

			pvclsToastHandler.postDelayed(lcclsRunnable, 200);
		}
		catch (Exception er) {
			Log.e(TAG, "MessageBox " + er.toString());
		}
	}
	
	/**
	 * Ends both alarm kinds. It stops the SMS timer and GPS updates, clears the persisted flags so
	 * a restart does not resume the alarm, and broadcasts code 2.
	 */
	private void CancelAlarm() {
		try {
			if (pvtrmMinuto != null) {
				pvtrmMinuto.cancel();
				pvtrmMinuto = null;
			}
			
			if (pvclsLocationListener != null) {
				pvobjLocationManager.removeUpdates(pvclsLocationListener);
				pvclsLocationListener = null;
			}
			
			SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
			
			SharedPreferences.Editor lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
				   
			lcclsSharedPreferencesEditor.putBoolean("Alarm", false);
			lcclsSharedPreferencesEditor.putBoolean("AlarmReceived", false);
			lcclsSharedPreferencesEditor.putString("UserData", "");
			lcclsSharedPreferencesEditor.commit();
			
			pvbooSENDAlarm = false;
			// Clearing this also makes the one-second task release the tone generator on its next
			// tick.
			pvbooRECVAlarm = false;
			pvbooGPSLock = false;
			
			BroadCastToActivity("2|");
		}
		catch (Exception er) {
			Log.e(TAG, "CancelAlarm " + er.toString());
		}
	}
	
	/**
	 * Scans every phone row in the contacts provider and compares digits-only numbers. It returns
	 * true on a match and leaves the display name in pvstrPhoneNameRequest.
	 */
	private boolean GetContactByPhoneNumber(String vlstrPhoneNumber) {
		boolean lcbooResponse = false;
		
		try {
			// Preset to the number, so callers show the number when no contact matches or the
			// query fails.
			pvstrPhoneNameRequest = vlstrPhoneNumber;
			
			Cursor lccurCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			int lcintPhoneIdx = lccurCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int lcintNameIdx = lccurCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

			if (lccurCursor.getCount() > 0) {
				if (lccurCursor.moveToFirst()){ 
					while (lccurCursor.isAfterLast() == false) { 
						String lcstrNumber = lccurCursor.getString(lcintPhoneIdx);
						
						if (OnlyNumbers(lcstrNumber).equals(OnlyNumbers(vlstrPhoneNumber))) {
							pvstrPhoneNameRequest = lccurCursor.getString(lcintNameIdx);
							lcbooResponse = true;
							break;
						}
						
						lccurCursor.moveToNext();
					}
				}else{ 
	                // empty record 
					MessageBox("No se encontr\u00f3 contactos con n\u00famero telef\u00f3nico registrado.");
				} 
			}
			else {
				MessageBox("No se encontr\u00f3 contactos con n\u00famero telef\u00f3nico registrado.");
			}
			lccurCursor.close();
		}
		catch (Exception er) {
			Log.e(TAG, "GetContactByPhoneNumber " + er.toString());
			lcbooResponse = false;
		}
		return(lcbooResponse);
	}
}
