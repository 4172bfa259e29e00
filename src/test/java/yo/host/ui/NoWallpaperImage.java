/*
 * Robolectric shadow for WallpaperManager: each @Implementation replaces the real method. It
 * reports no wallpaper drawable and no live wallpaper, says wallpapers are supported and may be
 * set, and makes forgetLoadedWallpaper do nothing. Tests enable it by listing it in @Config
 * shadows.
 */
package yo.host.ui;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18's own WallpaperManager shadow names an API 36 class that the SDK 35 jar served
 * here lacks, so any screen that asks for the wallpaper fails to load it. Tests of such screens
 * use this shadow instead: a device with a plain wallpaper, no image and no live wallpaper, where a
 * wallpaper may be set.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperImage {
	@Implementation
	protected Drawable getDrawable() {
		return null;
	}

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null;
	}

	@Implementation
	protected boolean isSetWallpaperAllowed() {
		return true;
	}

	@Implementation
	protected boolean isWallpaperSupported() {
		return true;
	}

	/**
	 * Left empty, so there is no loaded wallpaper to release.
	 */
	@Implementation
	protected void forgetLoadedWallpaper() {
	}
}
