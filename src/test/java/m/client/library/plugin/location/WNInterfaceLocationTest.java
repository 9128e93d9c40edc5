/*
 * Checks the location plug-in through Robolectric shadows: what its request call returns, the
 * javascript: callbacks it loads into the WebView, its GPS dialogs and settings round trip, its
 * logs and its preference store. setUp gives each test a new activity, WebView and plug-in, and
 * first clears the static MyLocationManager._loc so no fix carries over. Tests change the shadowed
 * LocationManager or click a dialog, idle the main looper so posted work runs, then read the last
 * loaded URL.
 */
package m.client.library.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WNInterfaceLocationTest {

	/**
	 * Every value is a quoted string; the timeout is the only field containing 3000, so the tests'
	 * replace calls change just it.
	 */
	private static final String REQUEST = "{\"timeout\":\"3000\",\"maximumAge\":\"0\",\"enableHighAccuracy\":\"true\",\"callback\":\"cb\"}";
	/**
	 * Failures pass the JSON as a quoted string, while position() expects a success callback that
	 * passes an object literal.
	 */
	private static final String NOT_USE_GPS = "javascript:cb('{\"status\":\"Fail\",\"message\":\"Not Use Gps Service\"}');";

	private AbstractActivity activity;
	private WebView webView;
	private WNInterfaceLocation plugin;
	private LocationManager locationManager;
	private long now;

	@Before
	public void setUp() {
		MyLocationManager._loc = null;
		activity = Robolectric.buildActivity(AbstractActivity.class).setup().get();
		webView = new WebView(activity);
		plugin = new WNInterfaceLocation(activity, webView);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		now = System.currentTimeMillis();
	}

	@Test
	public void currentPositionIsSentToTheCallbackForEachFix() {
		gps(true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.5, 127.0, now));

		// The return only says the request was accepted; the position itself arrives as the
		// callback URL.
		assertEquals("{\"status\":\"SUCCESS\"}", plugin.wn2PluginLocationGetCurrentPosition(REQUEST));
		assertEquals(position(37.5, 127.0), lastUrl());

		// One second newer than the last known fix; idling the looper lets the plug-in send a
		// second callback.
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.1, 129.0, now + 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(position(35.1, 129.0), lastUrl());
	}

	@Test
	public void theNewerOfTheGpsAndNetworkFixesIsReported() {
		gps(true);
		// The GPS fix is 60 s older than the network one, so the network fix must win although
		// only GPS is enabled here.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 20, now - 60000));
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30, 40, now));

		plugin.wn2PluginLocationGetCurrentPosition(REQUEST);
		assertEquals(position(30, 40), lastUrl());
	}

	@Test
	public void noFixWithinTheTimeoutSendsTimeout() throws InterruptedException {
		gps(true);
		// With a 100 ms timeout and no last known fix on either provider, only the timeout can
		// produce a callback.
		plugin.wn2PluginLocationGetCurrentPosition(REQUEST.replace("3000", "100"));

		String expected = "javascript:cb('{\"status\":\"Fail\",\"message\":\"TIMEOUT\"}');";
		// Real time has to pass, so each pass sleeps 20 ms and idles the main looper; it stops on
		// the expected URL or after 250 passes, about 5 s.
		for (int i = 0; i < 250 && !expected.equals(lastUrl()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, lastUrl());
	}

	@Test
	public void gpsOffAndDeclinedStoresNoAgreementAndSendsNotUse() {
		gps(false);
		plugin.wn2PluginLocationGetCurrentPosition(REQUEST);

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertDialog(ask, R.string.check_gps_alert_message);
		assertEquals(activity.getString(R.string.gps_on), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(activity.getString(R.string.gps_off), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		// Read with a default of true, so false proves the refusal was stored.
		assertFalse(new LocationPreference(activity).getValue(LocationPreference.KEY_AGREEMENT, true));

		// Declining opens a second dialog, and only confirming it sends the failure callback.
		AlertDialog notUse = ShadowAlertDialog.getLatestAlertDialog();
		assertDialog(notUse, R.string.not_use_alert_message);
		assertEquals(activity.getString(R.string.confirm_button), notUse.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(notUse, DialogInterface.BUTTON_POSITIVE);
		assertEquals(NOT_USE_GPS, lastUrl());
	}

	@Test
	public void gpsTurnedOnInTheSettingsGivesThePosition() {
		// The settings screen is left pending; turning GPS on and setting a fix before the result
		// comes back stands for the user enabling it there.
		openLocationSettings();
		gps(true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.5, 127.0, now));

		returnFromSettings();
		assertEquals(position(37.5, 127.0), lastUrl());
	}

	@Test
	public void gpsStillOffAfterTheSettingsSendsNotUse() {
		openLocationSettings();

		returnFromSettings();
		assertEquals(NOT_USE_GPS, lastUrl());
	}

	@Test
	public void logsItsNameVersionDateAndTheRequestCode() {
		plugin.onPluginCreate(activity);
		plugin.onPluginActivityResult(4321, Activity.RESULT_OK, "{}");

		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			all.append(item.msg).append('\n');
		}
		String logs = all.toString();
		assertTrue(logs, logs.contains("Plug-In Location"));
		assertTrue(logs, logs.contains("2.0.0.8"));
		assertTrue(logs, logs.contains("2020.01.22"));
		// Messages are joined with a newline after each, so "4321\n" needs a message that ends in
		// the request code.
		assertTrue(logs, logs.contains("4321\n"));
	}

	@Test
	public void preferenceKeepsAValueAcrossInstancesAndGivesTheDefaultOtherwise() {
		new LocationPreference(activity).put(LocationPreference.KEY_AGREEMENT, false);

		// A fresh instance reads the stored false, and a key never put gives back the default.
		assertFalse(new LocationPreference(activity).getValue(LocationPreference.KEY_AGREEMENT, true));
		assertTrue(new LocationPreference(activity).getValue("NEVER_PUT", true));
	}

	@Test
	public void malformedRequestFailsAndCallsNoCallback() {
		gps(true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.5, 127.0, now));
		// A timeout that is not a number makes the call return FAIL and load no callback, even
		// with a fix available.
		assertEquals("{\"status\":\"FAIL\"}", plugin.wn2PluginLocationGetCurrentPosition(REQUEST.replace("3000", "soon")));
		assertEquals(null, lastUrl());
	}

	private void openLocationSettings() {
		gps(false);
		plugin.wn2PluginLocationGetCurrentPosition(REQUEST);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Read with a default of false, so true proves accepting stored the agreement.
		assertTrue(new LocationPreference(activity).getValue(LocationPreference.KEY_AGREEMENT, false));
	}

	private void returnFromSettings() {
		// Takes the settings intent the positive button started and checks it carries
		// ACTY_LOCATION as request code.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
		assertEquals(WNInterfaceLocation.ACTY_LOCATION, started.requestCode);
		// The result is always RESULT_CANCELED, so the two settings tests differ only in GPS
		// state; AbstractActivity hands it to the plug-in that PluginManager holds.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as the next dialog or the callback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDialog(AlertDialog dialog, int message) {
		assertEquals(activity.getString(R.string.alert_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
	}

	private void gps(boolean enabled) {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
	}

	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Coordinates go through Java's double formatting, so position(30, 40) expects "30.0" and
	 * "40.0" in quotes.
	 */
	private static String position(double latitude, double longitude) {
		return "javascript:cb({\"status\":\"SUCCESS\",\"message\":\"SUCCESS\",\"coords\":{\"latitude\":\""
				+ latitude + "\",\"longitude\":\"" + longitude + "\"}})";
	}

	private static Location fix(String provider, double latitude, double longitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}
}
