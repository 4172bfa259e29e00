// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here): the
// values come from the app's defaults map (an XML resource of <entry><key/><value/></entry>, as
// Firebase reads it); fetch() reaches no server and completes at once with nothing new, so the
// activated values stay the defaults.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import rs.lib.SystemContext;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig ourInstance;
	private final Map<String, String> myDefaults = new HashMap<>();
	private FirebaseRemoteConfigSettings mySettings;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (ourInstance == null) ourInstance = new FirebaseRemoteConfig();
		return ourInstance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		mySettings = settings;
	}

	public synchronized void setDefaults(int resourceId) {
		XmlResourceParser parser = SystemContext.getInstance().getContext().getResources().getXml(resourceId);
		try {
			String tag = null;
			String key = null;
			String value = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (type == XmlPullParser.TEXT) {
					if ("key".equals(tag)) key = parser.getText();
					else if ("value".equals(tag)) value = parser.getText();
				} else if (type == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName()) && key != null) {
						myDefaults.put(key.trim(), value == null ? "" : value.trim());
						key = null;
						value = null;
					}
					tag = null;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			parser.close();
		}
	}

	public Task<Void> fetch(long cacheExpirationSeconds) {
		return Tasks.forResult(null);
	}

	/**
	 * Nothing is ever fetched, so there is nothing to activate.
	 */
	public boolean activateFetched() {
		return false;
	}

	private synchronized String getValue(String key) {
		return myDefaults.get(key);
	}

	public String getString(String key) {
		String value = getValue(key);
		return value == null ? "" : value;
	}

	public long getLong(String key) {
		String value = getValue(key);
		if (value == null) return 0L;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public boolean getBoolean(String key) {
		String value = getValue(key);
		// True only for true, yes or on (in any letter case) or for 1; Firebase also accepts t and
		// y.
		return value != null && ("true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value));
	}
}
