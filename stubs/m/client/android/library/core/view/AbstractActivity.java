/* Stand-in for the hybrid-app host runtime: the host's Activity, which shows the WebView pages. */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.PluginManager;

public class AbstractActivity extends Activity {

	/**
	 * Hands an activity result on to the plug-in that waits for it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginInterface plugin = PluginManager.getInstance().getPlugin();
		if (plugin != null) {
			plugin.onPluginActivityResult(requestCode, resultCode, data);
		}
	}
}
