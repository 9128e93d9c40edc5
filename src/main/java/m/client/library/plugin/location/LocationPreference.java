/*
 * Stores and reads boolean flags in a private SharedPreferences file named location.pref,
 * reopening the file on each call through the context most recently given to any constructor.
 */
package m.client.library.plugin.location;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationPreference {
	
	/**
	 * Static, so every instance uses the context from the latest construction.
	 */
	static Context mContext;
	
	private static final String PREF_FILE_NAME = "location.pref";
	
	public static final String KEY_AGREEMENT = "AGREEMENT";
	
	/**
	 * Location Preference 생성자 
	 * @param context 
	 */
	public LocationPreference(Context context) {
		mContext = context;
	}
	
	public void put(String key, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		// commit writes the value before this method returns.
		editor.commit();
	}

	public boolean getValue(String key, boolean dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE);
		try {
			return pref.getBoolean(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}
}
