/*
 * Maps frame names to rectangles on one texture and hands out TextureRegions, caching one per name
 * so repeated lookups return the same object. dispose() disposes the texture and empties the
 * cache.
 */
package rs.lib.gl.spritetree;

import java.util.HashMap;

import rs.lib.display.Rectangle;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;

/**
 * An atlas image and its named frames. The region of a frame is made on first request and kept.
 */
public class TextureAtlas {
	private Texture texture;
	private final HashMap<String, Rectangle> frames;
	private final HashMap<String, TextureRegion> regions = new HashMap<>();

	public TextureAtlas(Texture texture, HashMap<String, Rectangle> frames) {
		this.texture = texture;
		// The map is kept as passed in, so later changes to it show up here.
		this.frames = frames;
	}

	public final Texture getTexture() {
		return this.texture;
	}

	/**
	 * Null when the atlas has no frame of that name.
	 */
	public TextureRegion getTexture(String name) {
		TextureRegion region = this.regions.get(name);
		if (region == null) {
			Rectangle frame = this.frames.get(name);
			if (frame == null) return null;
			region = new TextureRegion(this.texture, frame);
			this.regions.put(name, region);
		}
		return region;
	}

	public final boolean hasFrame(String name) {
		// Checks the frames, not the cache, so it answers before any region has been made.
		return this.frames.containsKey(name);
	}

	public void dispose() {
		if (this.texture != null) {
			this.texture.dispose();
			this.texture = null;
		}
		this.regions.clear();
	}
}
