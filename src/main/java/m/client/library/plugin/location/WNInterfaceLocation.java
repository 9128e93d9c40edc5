/*
 * Exposes the location request to page JavaScript and carries it across a trip to the system
 * location settings. wn2PluginLocationGetCurrentPosition builds a new MyLocationManager from the
 * JSON and starts it. If GPS was off and the user chose to enable it, the settings result arrives
 * in onPluginActivityResult, which either retries the same manager or sends the not-used failure.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceLocation extends PluginInterface {

	/**
	 * Offset by the class hash code; the value only has to match between startActivityForResult
	 * and onPluginActivityResult within one process.
	 */
	public static final int ACTY_LOCATION = 0xFF01 + WNInterfaceLocation.class.hashCode();

	String version = "version [ 2.0.0.8 ]";
	String date    = "release_date\t[ 2020.01.22 ]";
	String name    = "name\t[ Plug-In Location ]";
	
	private MyLocationManager locationManager = null;
	
	public WNInterfaceLocation(AbstractActivity callerObject,
			WebView webView) {
		super(callerObject, webView);
	}	
	
    @Override
    public void onPluginCreate(Activity activity) {
    	Logger.w("==================================\n"+name+"\n"+version+"\n"+date);
    }
    
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String intentJsonString) {
    	Logger.e(requestCode+"");
    }
	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onPluginActivityResult(requestCode, resultCode, intent);
		if(requestCode == ACTY_LOCATION) {
			LocationManager locationManager = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Uses the manager kept from the latest JavaScript call, and checks GPS again because
			// the user may leave settings without enabling it.
			if(isGPS)
				this.locationManager.getCurrentPosition();
			else
				this.locationManager.notUseGpsCallback();
		}
	}
	
	/**
	 * <p>사용자 GPS정보가져오기</p>
	 * @param jsonData
	 * @return 처리 상태 JSON
	 */
	@JavascriptInterface
	public String wn2PluginLocationGetCurrentPosition(String jsonData){
		PLog.i("MyLocationManager" , "MyLocationManager jsonData:: " + jsonData);
		JSONObject returnValue = new JSONObject();
		try {
			locationManager = new MyLocationManager(callerObject, webView, jsonData, this);
			locationManager.getCurrentPosition();
			// SUCCESS means only that the request started; the position or the failure reaches the
			// page later through the callback.
			returnValue.put("status", "SUCCESS");
		} catch (JSONException e) {
			try {
				returnValue.put("status", "FAIL");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return returnValue.toString();
	} 
}
