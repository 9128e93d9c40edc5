/* Stand-in for the hybrid-app host runtime: the base class of the plug-ins that it loads. */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

public class PluginInterface {

	protected AbstractActivity callerObject;
	protected WebView webView;

	public PluginInterface(AbstractActivity callerObject, WebView webView) {
		this.callerObject = callerObject;
		this.webView = webView;
	}

	public void onPluginCreate(Activity activity) {
	}

	public void onPluginActivityResult(int requestCode, int resultCode, String intentJsonString) {
	}

	public void onPluginActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
