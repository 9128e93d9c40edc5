/*
 * Serves one JavaScript request for the device position and answers it by loading a javascript:
 * URL that calls the page's callback in the WebView. The constructor parses timeout, maximumAge,
 * enableHighAccuracy and callback from JSON. getCurrentPosition then either shows a GPS-off
 * dialog, or arms a one-shot timeout, registers GPS and network listeners and at once reports the
 * newest last-known fix. Every fix goes through returnCurrentLocation, which reports only while
 * both listener fields are set; stopLocationManager clears them, which ends reporting. The timer,
 * the listener callbacks and the dialogs all send their output through runOnUiThread, and
 * isGottenLocationInfo decides whether a timeout sends a TIMEOUT failure.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLocationManager {

	
	private final WebView webView;
	private Activity callerObject = null;
	
	/**
	 * Delay in milliseconds before the timeout task runs; it is replaced by the parsed timeout
	 * value.
	 */
	private long mTimeout = 5000;
	/**
	 * Millisecond window that isBetterLocation uses to decide when a time gap outweighs accuracy.
	 */
	private long mMaximumAge = 0;
	private String mEnableHighAccuracy = null;
	/**
	 * Name of the JavaScript function that receives the results; it is concatenated directly into
	 * the javascript: URL.
	 */
	public String mCallback = null;
	
	private LocationPreference mPref = null;

	/**
	 * Set once a fix has been sent; the timeout task sends TIMEOUT only while it is still false.
	 */
	private boolean isGottenLocationInfo = false;
	/**
	 * One Timer per instance. Once cancelled, it rejects new schedules with IllegalStateException,
	 * so after a timeout this instance cannot arm another timeout.
	 */
	protected Timer timerTimeout = new Timer();
	
	/**Location manager*/
	private LocationManager mlocManager;

	private LocationListener mGpsLocListener = null;
	private LocationListener mNetLocListener = null;
	private Boolean whatFun = true;
	
	/**
	 * Minimum distance in metres between updates, passed to requestLocationUpdates.
	 */
	final float MIN_DISTANCE = 10;		
	/**
	 * Minimum interval in milliseconds between updates, passed to requestLocationUpdates.
	 */
	final long MIN_BW_TIME = 100;			

	/**
	 * Plugin registered with PluginManager before the location settings screen opens, so the
	 * settings result reaches it.
	 */
	WNInterfaceLocation mPluginLocationInterface = null;
	
	
	/**
	 * 생성자 
	 * @param _callerObject - Activity
	 * @param _webView - WebView
	 * @param jsonData - javascript 에서 받은 파라미터
	 */
	public MyLocationManager(Activity _callerObject, WebView _webView, String jsonData, WNInterfaceLocation _WNInterfaceLocation) throws JSONException {
		callerObject = _callerObject;
		webView = _webView;
		mPluginLocationInterface = _WNInterfaceLocation;
		mPref = new LocationPreference(callerObject);

		// Parsing Parameter
		try {
			// All four keys are required. A missing key, or a timeout or maximumAge that is not a
			// whole number such as "3.5", throws here and is rethrown as JSONException.
			JSONObject value = new JSONObject(jsonData);
			mTimeout = Long.parseLong(value.getString("timeout"));
			mMaximumAge = Long.parseLong(value.getString("maximumAge"));
			mEnableHighAccuracy = value.getString("enableHighAccuracy");
			mCallback = value.getString("callback");
		} catch (Exception e) {
			// No listeners are registered yet, so these calls only cancel the unused timer; the
			// caller turns the exception into a FAIL status.
			stopLocationManager();
			timerTimeout.cancel();
			throw new JSONException(e.toString());
		}
	}

	/**
	 * 사용자 위치정보 가져오기
	 */
	public void getCurrentPosition()
	{
		//사용자의 GPS 서비스 켜져있는지 여부
		if(checkGpsService())
		{
			PLog.i("MyLocationManager", "MyLocationManager checkGpsService in");
			// Reset so that the timeout task below reports TIMEOUT unless a fix arrives first.
			isGottenLocationInfo = false;  //false 인 경우에만 디바이스에서 정보가져오기

			//Timer
			timerTimeout.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread after mTimeout ms (5000 by default) and ends the
					// request whether or not a fix was delivered.
					stopLocationUpdateAndTimer();
				}
			}, mTimeout);

			// Must be set before the listeners, because stopLocationManager calls removeUpdates on
			// it whenever a listener field is non-null.
			mlocManager = (LocationManager) callerObject.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

			
			// Two listener objects let each provider be removed separately; both report through
			// returnCurrentLocation.
			mGpsLocListener = new MyLocationListener();
			mNetLocListener = new MyLocationListener();
			
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
												MIN_BW_TIME,
												MIN_DISTANCE,
												mGpsLocListener);
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
												MIN_BW_TIME,
												MIN_DISTANCE, 
												mNetLocListener);
			
			// Posts an immediate answer from cached fixes so the page need not wait for a fresh
			// update; later updates call the callback again.
			callerObject.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LocationManager mManager = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);

					Criteria crit = new Criteria();
					crit.setAccuracy(Criteria.ACCURACY_FINE);
					mManager.getBestProvider(crit, true);
					
					// The newer of the GPS and network last-known fixes, or null when neither
					// exists.
					Location loc = getLastBestLocation();					
					if(loc == null)
					{
						// _loc is static, so this can be a fix that any instance reported earlier;
						// if it is also null, nothing is sent here and the timeout decides the
						// outcome.
						loc = _loc; //null일 경우 이전 위치라도 한번은 던져줌
					}
					Logger.i(""+loc);
					returnCurrentLocation(loc);
				}
			});
		}
	}
	
	
	private void stopLocationUpdateAndTimer()
	{
		// 위치를 아직 못 받았으면 TIMEOUT 실패 전달
		if (isGottenLocationInfo == false) {
			// Posted to the UI thread because this method runs on the timer thread and the WebView
			// must be driven from the UI thread.
			callerObject.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					 
					
					JSONObject data = new JSONObject();
					try {
						data.put("status", "Fail");
						data.put("message", "TIMEOUT");
						
						StringBuffer sbuff = new StringBuffer();
						// Failure results are passed as a quoted string, e.g.
						// cb('{"status":"Fail","message":"TIMEOUT"}'), while success results pass
						// the object itself.
						sbuff.append("javascript:" + mCallback + "('");
						sbuff.append(data.toString());
						sbuff.append("');");
						
						webView.loadUrl(sbuff.toString());
					} catch (Exception e) {
						stopLocationManager();
					}
				}

			});

		}
		// Runs whether or not TIMEOUT was reported, so the listeners are always removed and the
		// timer stopped when the timeout fires.
		stopLocationManager();
		timerTimeout.cancel();
	}
	
	
	/**
	 * NetWork와 GPS 
	 * @return
	 */
	private Location getLastBestLocation() {
		
	    Location locationGPS = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    Location locationNet = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	    long GPSLocationTime = 0;
	    if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

	    long NetLocationTime = 0;

	    if (null != locationNet) {
	        NetLocationTime = locationNet.getTime();
	    }

	    // Chooses GPS only when it is strictly newer: GPS at 2000 ms and network at 1500 ms gives
	    // 500 > 0, so GPS wins. Equal times or a missing GPS fix fall back to the network fix,
	    // which may itself be null.
	    if ( 0 < GPSLocationTime - NetLocationTime ) {
	        return locationGPS;
	    }
	    else {
	        return locationNet;
	    }
	}
	
	/**
	 * Last non-null fix seen by any instance, kept across requests.
	 */
	static Location _loc;
	
	/**
	 * <p>검색된 사용자 GPS 정보를 Javascript에서 호출한 callback함수에 정보 Set</p>
	 * @param loc
	 */
	private void returnCurrentLocation(Location loc){
		PLog.i("MyLocationManager", "returnCurrentLocation : loc " + loc);
		
		if(loc!=null)
			_loc = loc;
		
		// Both listener fields are non-null only between registration and stopLocationManager, so
		// fixes that arrive after a stop or timeout are dropped; each accepted fix sends another
		// callback.
		if(loc != null && (mGpsLocListener != null && mNetLocListener != null))
		{
			// Set before posting, so a timeout that fires in the meantime skips the TIMEOUT
			// message.
			isGottenLocationInfo = true;
			
			callerObject.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					 
					final String latitude = String.valueOf(loc.getLatitude());
					final String longitude = String.valueOf(loc.getLongitude());
					
					PLog.i("MyLocationManager", "onLocationChanged[My current location is: " + "latitude = " + loc.getLatitude() + "longitude = " + loc.getLongitude() + "]");
					
					
					final JSONObject data = new JSONObject();
					JSONObject item = new JSONObject();
					try 
					{		
						data.put("status", "SUCCESS");
						data.put("message", "SUCCESS");
						item.put("latitude", latitude);
						item.put("longitude", longitude);
						data.put("coords", item);
						
						// Produces e.g.
						// javascript:cb({"status":"SUCCESS","message":"SUCCESS","coords":{"latitude":"37.5","longitude":"127.0"}}),
						// with the coordinates as strings.
						StringBuffer sb = new StringBuffer();
						sb.append("javascript:");
						sb.append(mCallback +  "(");
						sb.append(data.toString());
						sb.append(")");
						
						PLog.i("MyLocationManager", "MyLocationManager returnCurrentLocation return value:: " + sb.toString());
						PLog.i("MyLocationManager", "MyLocationManager returnCurrentLocation isGottenLocationInfo:: " + isGottenLocationInfo);
						webView.loadUrl(sb.toString());
					} 
					catch ( Exception e ) 
					{
						Log.d("MyLocationManager","loadurl view changed!");
						stopLocationManager();
					}			
				}
				
			});
			
		}
	}

	/**사용자의 내 위치 가져오기*/
	public class MyLocationListener implements LocationListener 
	{
		@Override
		public void onLocationChanged(Location loc)
		{	
			// A null manager means stopLocationManager has already run, so late updates are
			// ignored.
			if(mlocManager == null)
				return;

			PLog.i("MyLocationManager", "MyLocationListener2 onLocationChanged");

			try {
				// Any exception while reporting ends the request by removing both listeners.
				returnCurrentLocation(loc);
			} catch (Exception e) {
				Log.d("MyLocationListener", "MyLocationListener: Already screen changed. ");
				stopLocationManager();
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) 
		{
			PLog.i("MyLocationManager", "MyLocationListener2 onProviderDisabled");
			PLog.i("MyLocationManager", "Gps Disabled..[" + provider + "]");
		}
		@Override
		public void onProviderEnabled(String provider) 
		{
			PLog.i("MyLocationManager", "MyLocationListener2 onProviderEnabled");
			PLog.i("MyLocationManager", "Gps Enabled..");
			callerObject.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					PLog.i("onProviderEnabled", "onProviderEnabled GPS_ENABLED GPS.");
				}		
			});	
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			PLog.i("onStatusChanged", "onStatusChanged.");
		}
	     
	};
	
	/**
	 * Ranks a new fix against the current best. A time gap larger than mMaximumAge decides on its
	 * own; otherwise accuracy and provider decide. With mMaximumAge 0, any newer fix wins and any
	 * older fix loses, so only fixes with equal times reach the accuracy checks.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		PLog.i("MyLocationManager", "isBetterLocation: " + location + " / " + currentBestLocation);
		
        if (location == null) {
            // No new location is never better
            return false;
        }
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
     
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > mMaximumAge;
        boolean isSignificantlyOlder = timeDelta < -mMaximumAge;
        boolean isNewer = timeDelta > 0;
     
        // If it's newer than the current location by more than the maximum age, use the new location
        if (isSignificantlyNewer) {
            return true;
        // If the new location is older by more than the maximum age, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }
     
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // accuracyDelta is truncated to int, so a difference under one metre, e.g. 0.6, counts as
        // neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 10;
     
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());
     
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            // Example with mMaximumAge 2000: a fix 1500 ms newer, 8 m less accurate and from the
            // same provider passes here, while one 12 m less accurate returns false.
            return true;
        }
        return false;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		PLog.i("MyLocationManager", "isSameProvider: " + provider1 + " / " + provider2);
		// Two null providers count as the same; one null and one non-null do not.
		if (provider1 == null) {
			if(provider2 == null)
				return true;
			else
				return false;
		}
		return provider1.equals(provider2);
	}
	
	
	/**
	 * <p>최상단 앱에 GPS서비스 사용유무 확인 </p>
	 * @return boolean
	 */
	private boolean checkGpsService(){
		/**Location Service*/
		LocationManager locationManager = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);
		
		/**GPS상태 체크*/
		boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// Returns false at once while the dialog stays open; the request continues only through
		// the dialog buttons.
		if(!isGPS) {
	    
			// These casts require callerObject to be an AbstractActivity.
			String title = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "alert_title");
			String msg   = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "check_gps_alert_message");
			
			String gpsOn = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "gps_on");
			String gpsOff = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "gps_off");
			//Alert Message 
            AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getTheme(callerObject));
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(false);
            /**확인버튼 누를시 GPS설정화면으로 이동*/
            builder.setPositiveButton(gpsOn, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		//GPS 설정 화면으로 이동.
            		mPref.put(LocationPreference.KEY_AGREEMENT, true);
            		// Registers the plugin so that the settings result, tagged ACTY_LOCATION,
            		// reaches WNInterfaceLocation.onPluginActivityResult, which either retries or
            		// reports failure.
            		PluginManager.getInstance().setClass(mPluginLocationInterface);
            		callerObject.startActivityForResult(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ), WNInterfaceLocation.ACTY_LOCATION);
            	}
            })//end positive
            //사용하지않을경우 이동.
            .setNegativeButton(gpsOff, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// Records the refusal; the Not Use Gps Service failure is sent only after the
            		// user confirms a second dialog.
            		mPref.put(LocationPreference.KEY_AGREEMENT, false);
            		
            		notUseGpsService();
            	}
            });//end negative
            
            AlertDialog alert = builder.create();
            
            alert.show();
            
            return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * GPS 사용하지 않을 경우 메시지
	 */
	private void notUseGpsService()
	{
		PLog.i("MyLocationManager", "notUseGpsService");
		
		//더이상 사용안할경우 Location Manager 삭제
		stopLocationManager();
		
		String title = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "alert_title");
		String msg = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "not_use_alert_message");
		String confirmBtn = CommonLibUtil.getResourceString((AbstractActivity) callerObject, "confirm_button");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getTheme(callerObject));
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(confirmBtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// The failure callback is sent only after this confirmation.
						notUseGpsCallback();
					}
				})// end positive
				.create().show();
	}
	
	/**
	 * Javascript에 Callback함수에 GPS사용하지 않을 경우 메시지 제공
	 */
	public void notUseGpsCallback()
	{
		// Posted to the UI thread for loadUrl; the page receives the same quoted-string format as
		// the TIMEOUT failure.
		callerObject.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				 

				
				final JSONObject data = new JSONObject();
				try {
					data.put("status", "Fail");
					data.put("message", "Not Use Gps Service");
					StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:" + mCallback + "('");
					sbuff.append(data.toString());
					sbuff.append("');");
					
					webView.loadUrl(sbuff.toString());
				} catch (Exception e) {
					stopLocationManager();
				}
			}
			
		});						
	}
	
	/**
	 * Can be called more than once, because nulled listener fields make later calls skip
	 * removeUpdates. Clearing the fields also stops returnCurrentLocation from sending, and the
	 * null manager makes listener callbacks return early.
	 */
	public void stopLocationManager()
	{
		PLog.i("MyLocationManager", "stopLocationManager..");
		
		if (mGpsLocListener != null){
			mlocManager.removeUpdates(mGpsLocListener);
			mGpsLocListener = null;
		}
		
		if (mNetLocListener != null){
			mlocManager.removeUpdates(mNetLocListener);
			mNetLocListener = null;
		}
		
		mlocManager = null;
	}

}
