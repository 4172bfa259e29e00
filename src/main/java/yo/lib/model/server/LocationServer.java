/*
 * Builds query URLs for location autocomplete search. init creates the one instance, records the
 * app's version name as the build and stores a provider for the client id. geti returns null until
 * init runs, and each later init replaces the instance. composeLocationSearchUrl adds the optional
 * parameters only when they have values.
 */
package yo.lib.model.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rs.lib.DebugLog;
import rs.lib.util.CharUtils;

public class LocationServer {
	private static LocationServer ourInstance = null;
	private String myBuild;
	private ParamsProvider myParamsProvider;

	public interface ParamsProvider {
		String getClientId();
	}

	private LocationServer() {
	}

	public static LocationServer geti() {
		return ourInstance;
	}

	public static void init(Context context, ParamsProvider locationServerParamsProvider) {
		ourInstance = new LocationServer();
		try {
			// If the package lookup fails, the build stays null and the build parameter is left
			// out of every URL.
			ourInstance.myBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ourInstance.myBuild = null;
		}
		ourInstance.myParamsProvider = locationServerParamsProvider;
	}

	public String composeLocationSearchUrl(String baseUrl, String term, String lang, int maximum,
			String feature) {
		String encodedTerm = null;
		try {
			encodedTerm = URLEncoder.encode(term, "utf-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.logException(e);
			// Returning null here means callers must handle a missing URL.
			return null;
		}
		int minTermLength = -1;
		// Only a one-character term adds min_term_length=1. Longer terms, and an empty one, leave
		// it out.
		if (term.length() == 1) {
			minTermLength = 1;
		}
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=");
		url.append(encodedTerm);
		url.append("&max_response_count=");
		url.append(maximum);
		if (minTermLength != -1) {
			url.append("&min_term_length=");
			url.append(minTermLength);
		}
		if (lang != null) {
			url.append("&lang=");
			url.append(lang);
		}
		if (!TextUtils.isEmpty(this.myBuild)) {
			url.append("&build=");
			url.append(this.myBuild);
		}
		// The client id is asked for on every call, so a changed id is picked up without calling
		// init again. The provider passed to init must not be null.
		String clientId = this.myParamsProvider.getClientId();
		if (!TextUtils.isEmpty(clientId)) {
			url.append("&uid=");
			url.append(clientId);
		}
		if (!TextUtils.isEmpty(feature)) {
			url.append("&citem=");
			url.append(feature);
		}
		// Example: base B, term "ab", lang null, maximum 5, no build, client id or feature gives B
		// plus the script path, then "?term=ab&max_response_count=5&output=json&format=2".
		url.append("&output=json");
		url.append("&format=2");
		return url.toString();
	}
}
