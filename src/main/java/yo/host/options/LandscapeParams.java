/*
 * The fields take their defaults from GeneralOptions when the object is made. toBundle copies them
 * into a new Bundle. readBundle keeps the current field value for any missing key, then writes
 * both values back.
 */
package yo.host.options;

import android.os.Bundle;

/**
 * The photo landscape options handed to the sky eraser with a photo ("extra_params") and taken
 * back from its result: whether photo landscapes are animated and parallax is on.
 */
public class LandscapeParams {
	public boolean animatePhotoLandscapes = GeneralOptions.isAnimatePhotoLandscapes();
	public boolean parallaxEnabled = GeneralOptions.isParallaxEnabled();

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("animatePhotoLandscapes", animatePhotoLandscapes);
		bundle.putBoolean("parallaxEnabled", parallaxEnabled);
		return bundle;
	}

	/**
	 * Takes the values from the bundle and writes them to the options.
	 */
	public void readBundle(Bundle bundle) {
		animatePhotoLandscapes = bundle.getBoolean("animatePhotoLandscapes", animatePhotoLandscapes);
		parallaxEnabled = bundle.getBoolean("parallaxEnabled", parallaxEnabled);
		// Both options are written on every call, even when the bundle held neither key.
		GeneralOptions.setAnimatePhotoLandscapes(animatePhotoLandscapes);
		GeneralOptions.setParallaxEnabled(parallaxEnabled);
	}
}
