/* Stand-in for the hybrid-app host runtime: looks up the app's resources by name. */
package m.client.android.library.core.utils;

import m.client.android.library.core.view.AbstractActivity;

public class CommonLibUtil {

	public static String getResourceString(AbstractActivity activity, String name) {
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}
}
