/*
 * Shared singleton store of texture atlases, a sprite tree and the WeatherUi. Its fields stay null
 * or empty until the host assigns them.
 */
package yo.lib.gl;

import java.util.HashMap;

import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.TextureAtlas;

import yo.lib.gl.ui.weather.WeatherUi;

/**
 * The images the app's screens share: the UI atlas and sprite tree, and further atlases by name
 * (the weather icons). The host fills it once the UI resources are loaded.
 */
public class GlobalAssets {
	private static GlobalAssets ourInstance;
	public TextureAtlas atlas;
	public SpriteTree spriteTree;
	/**
	 * Created with the singleton, so it is never null.
	 */
	public final WeatherUi weatherUi = new WeatherUi();
	/**
	 * A plain HashMap: reads and writes are not synchronized.
	 */
	public final HashMap<String, TextureAtlas> atlases = new HashMap<String, TextureAtlas>();

	/**
	 * Lazy and synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized GlobalAssets getInstance() {
		if (ourInstance == null) {
			ourInstance = new GlobalAssets();
		}
		return ourInstance;
	}

	/**
	 * Null when no atlas of that name is loaded.
	 */
	public TextureAtlas getAtlas(String name) {
		return atlases.get(name);
	}
}
