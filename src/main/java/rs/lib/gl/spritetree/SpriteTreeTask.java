/*
 * Base for tasks that yield a SpriteTree: subclasses fill diskResult, and getSpriteTree returns
 * null until they do.
 */
package rs.lib.gl.spritetree;

import rs.lib.l.task.CompositeTask;
import rs.lib.texture.Renderer;

/**
 * Loads a sprite tree for a renderer; the tree is there once the task has finished with success.
 */
public abstract class SpriteTreeTask extends CompositeTask {
	protected final Renderer renderer;
	protected SpriteTree diskResult;

	public SpriteTreeTask(Renderer renderer) {
		this.renderer = renderer;
	}

	public SpriteTree getSpriteTree() {
		return this.diskResult;
	}
}
