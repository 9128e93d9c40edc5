/* Stand-in for the hybrid-app host runtime: its plug-in log, written to android.util.Log. */
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
