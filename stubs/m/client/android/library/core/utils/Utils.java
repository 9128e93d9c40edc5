/* Stand-in for the hybrid-app host runtime: the theme that the host's dialogs are built on. */
package m.client.android.library.core.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class Utils {

	public static Context getTheme(Context context) {
		return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
