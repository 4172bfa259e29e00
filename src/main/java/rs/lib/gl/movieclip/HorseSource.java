/*
 * Counts the holders of one shared set of texture sets: each getTextureSets() call that returns
 * sets adds a holder, release() removes one, and dispose() drops the sets.
 */
package rs.lib.gl.movieclip;

import rs.lib.DebugLog;
import rs.lib.texture.TextureSet;

/**
 * The animations of one kind of animal, shared by the animals that walk the landscape. Each
 * getTextureSets() call takes the source for one more animal, and release() gives it back; a
 * source is disposed when no animal holds it any more.
 */
public class HorseSource {
	public interface ReadyCallback {
		void onReady(HorseSource source);
	}

	private TextureSet[] textureSets;
	private int users = 0;

	public HorseSource(TextureSet[] textureSets) {
		this.textureSets = textureSets;
	}

	public TextureSet[] getTextureSets() {
		// After dispose() this returns null and counts no holder.
		if (textureSets != null) users++;
		return textureSets;
	}

	public void release() {
		// An unmatched release is logged and ignored, so the count never goes below zero.
		if (users == 0) {
			DebugLog.logSevere("HorseSource.release(), nothing to release");
			return;
		}
		users--;
	}

	public void dispose() {
		if (users != 0) DebugLog.logSevere("HorseSource.dispose(), still in use, users=" + users);
		textureSets = null;
	}
}
