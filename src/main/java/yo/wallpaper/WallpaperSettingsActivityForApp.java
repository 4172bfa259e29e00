package yo.wallpaper;

/**
 * The wallpaper settings opened from the app's settings (a separate component from the one the
 * system wallpaper picker opens).
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
