/* Stand-in for the hybrid-app host runtime: holds the plug-in that waits for an activity result. */
package m.client.android.library.core.managers;

import m.client.android.library.core.control.PluginInterface;

public class PluginManager {

	private static final PluginManager instance = new PluginManager();

	private PluginInterface plugin;

	public static PluginManager getInstance() {
		return instance;
	}

	public void setClass(PluginInterface plugin) {
		this.plugin = plugin;
	}

	public PluginInterface getPlugin() {
		return plugin;
	}
}
