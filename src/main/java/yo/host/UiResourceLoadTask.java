/*
 * Loads the interface graphics as one composite task: the UI texture atlas chosen for the screen
 * density, two weather icon atlases and a sprite tree. doInit creates the four child tasks and
 * adds them; doFinish copies their results into GlobalAssets only when the whole task succeeded.
 * getUiSprite and getUiTexture expose the UI atlas task until releaseSprite drops it.
 */
package yo.host;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util3.DpiScaleFactor;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.gl.spritetree.SpriteTreeAssetsTask;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.spritetree.TextureAtlasLoadTask;
import rs.lib.texture.Renderer;
import yo.app.R;
import yo.lib.gl.GlobalAssets;

public class UiResourceLoadTask extends CompositeTask {
	/**
	 * Density index actually loaded, which can differ from DeviceConfig.uiDpiId because index 5 is
	 * mapped to 4.
	 */
	public int dpiId;
	private Renderer context;
	private TextureAtlasLoadTask uiSprite;
	private TextureAtlasLoadTask weatherIcons;
	private TextureAtlasLoadTask largeWeatherIcons;
	private SpriteTreeAssetsTask spriteTree;

	public UiResourceLoadTask(Renderer context) {
		super();
		this.context = context;
	}
	@Override
	protected void doInit() {
		int dpiId = DeviceConfig.uiDpiId;
		float hackScale;
		// Density 5 has no resources of its own, so the index 4 atlas is loaded and scaled by the
		// ratio of the two density scales; every other index loads at scale 1.
		if (dpiId == 5) {
			hackScale = DpiScaleFactor.Companion.getScales()[5] / DpiScaleFactor.Companion.getScales()[4];
			dpiId = 4;
			
		} else {
			hackScale = 1;
		}
		this.dpiId = dpiId;
		uiSprite = new TextureAtlasLoadTask(context, SystemContext.getInstance().getContext(), getUiPngResId(dpiId), getUiBinResId(dpiId));
		uiSprite.hackScale = hackScale;
		// Size derived from the density scale, e.g. a scale of 2.0 gives 2.0 × 512 = 1024.
		uiSprite.resourceDpi = getSpriteSize(dpiId);
		
		add(uiSprite);
		weatherIcons = new TextureAtlasLoadTask(context, "ui/weather_icons", true);
		add(weatherIcons);
		largeWeatherIcons = new TextureAtlasLoadTask(context, "ui/weather_icons_large", true);
		add(largeWeatherIcons);
		spriteTree = new SpriteTreeAssetsTask(context, "ui/sprite_tree", true);
		add(spriteTree);
	}
	
	/**
	 * Only indexes 0 to 4 have resources; any other index throws, with the index and its scale in
	 * the message.
	 */
	private int getUiPngResId(int dpiId) {
		if (dpiId == 0) {
			return R.raw.ldpi_ui_png;
		} else if (dpiId == 1) {
			return R.raw.mdpi_ui_png;
		} else if (dpiId == 2) {
			return R.raw.hdpi_ui_png;
		} else if (dpiId == 3) {
			return R.raw.xhdpi_ui_png;
		} else if (dpiId == 4) {
			return R.raw.xxhdpi_ui_png;
		}

		throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DpiScaleFactor.Companion.getScales()[dpiId]);
	}

	private int getUiBinResId(int dpiId) {
		if (dpiId == 0) {
			return R.raw.ldpi_ui_bin;
		} else if (dpiId == 1) {
			return R.raw.mdpi_ui_bin;
		} else if (dpiId == 2) {
			return R.raw.hdpi_ui_bin;
		} else if (dpiId == 3) {
			return R.raw.xhdpi_ui_bin;
		} else if (dpiId == 4) {
			return R.raw.xxhdpi_ui_bin;
		}

		throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DpiScaleFactor.Companion.getScales()[dpiId]);
	}
		

	private int getSpriteSize(int dpiId) {
		return (int)(DpiScaleFactor.Companion.getScales()[dpiId] * 512);
	}
	
	@Override
	protected void doFinish(AsyncTask2 event) {
		super.doFinish(event);
		// A cancelled UI atlas marks the whole task as cancelled.
		if (uiSprite.isCancelled()) {
			setCancelled(true);
		}
		// the screens take the UI atlas and the weather icons from GlobalAssets
		if (isSuccess()) {
			GlobalAssets assets = GlobalAssets.getInstance();
			assets.atlas = uiSprite.getAtlas();
			assets.spriteTree = spriteTree.getSpriteTree();
			assets.atlases.put("weather_icons", weatherIcons.getAtlas());
			assets.atlases.put("weather_icons_large", largeWeatherIcons.getAtlas());
		}
	}

	/**
	 * Afterwards getUiSprite returns null.
	 */
	public void releaseSprite() {
		uiSprite = null;
	}

	public TextureAtlasLoadTask getUiSprite() {
		return uiSprite;
	}
	
	public TextureAtlas getUiTexture() {
		return uiSprite.getAtlas();
	}
}
