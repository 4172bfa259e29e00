// Stand-in for App Indexing's com.google.android.gms.appindexing.AndroidAppUri (play-services-appindexing,
// not served here): parses an android-app://<package>[/<scheme>/<host>/<path>] referrer; only the members
// the app calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
	private final Uri uri;

	private AndroidAppUri(Uri uri) {
		this.uri = uri;
	}

	public static AndroidAppUri newAndroidAppUri(Uri uri) {
		if (uri == null || !"android-app".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
			throw new IllegalArgumentException("android-app scheme and package name are required: " + uri);
		}
		return new AndroidAppUri(uri);
	}

	public String getPackageName() {
		return uri.getHost();
	}
}
