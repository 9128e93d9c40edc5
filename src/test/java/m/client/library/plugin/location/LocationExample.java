/*
 * Prints the plug-in's direct answer and every URL it loads, so its javascript: callbacks can be
 * read on standard output. The last known fix is set before the request is made, and each later
 * fix is simulated after it, one at a time.
 */
package m.client.library.plugin.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import m.client.android.library.core.view.AbstractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part. It shows a WebView on the host's activity, loads the plug-in on them,
 * gives the device the fixes in -Dfixes ("lat,lon;lat,lon": the first as the last known GPS fix, each
 * further one as a new fix) and calls the plug-in with the JSON in -Drequest.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

	@Test
	public void run() {
		AbstractActivity activity = Robolectric.buildActivity(AbstractActivity.class).setup().get();
		WebView webView = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				System.out.println(url);
				// Calling super keeps normal loading, so the URL is still loaded and recorded.
				super.loadUrl(url);
			}
		};
		WNInterfaceLocation plugin = new WNInterfaceLocation(activity, webView);
		plugin.onPluginCreate(activity);

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With no -Dfixes the empty default splits into one empty entry, which fix() turns into
		// null, so no last known fix is set and the loop below does nothing.
		String[] fixes = System.getProperty("fixes", "").split(";");
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(fixes[0], 0));

		System.out.println(plugin.wn2PluginLocationGetCurrentPosition(System.getProperty("request", "{}")));
		for (int i = 1; i < fixes.length; i++) {
			shadowOf(locationManager).simulateLocation(fix(fixes[i], i));
			// Idling runs the update posted to the main thread before the next fix is simulated.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The i-th fix comes i seconds after the first, so that the plug-in's minimum update time lets it through. */
	private static Location fix(String latLon, int i) {
		if (latLon.isEmpty()) {
			return null;
		}
		// An entry without a comma fails at parts[1] with ArrayIndexOutOfBoundsException.
		String[] parts = latLon.split(",");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(parts[0].trim()));
		location.setLongitude(Double.parseDouble(parts[1].trim()));
		// For i = 2 the fix is stamped 2000 ms after now and 2,000,000,000 ns of elapsed realtime.
		location.setTime(System.currentTimeMillis() + i * 1000L);
		location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(i));
		return location;
	}
}
