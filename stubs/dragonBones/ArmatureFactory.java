/*
 * A symbol that builds but is not a container also gives null.
 */
package dragonBones;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.spritetree.SpriteTree;

/**
 * Stand-in for the DragonBones armature runtime's factory (dragonBones, not served by any
 * registry): builds an armature from a symbol of a sprite tree instead of from skeleton data.
 * The symbol named prefix + armature name is the armature's display; its named children are the
 * bones. Only the members the app calls.
 */
public class ArmatureFactory {
	private final SpriteTree mySpriteTree;
	private final String myPrefix;

	public ArmatureFactory(SpriteTree spriteTree, String prefix) {
		mySpriteTree = spriteTree;
		myPrefix = prefix;
	}

	/**
	 * Null when the sprite tree has no such symbol.
	 */
	public Armature buildArmature(String name) {
		DisplayObject dob = mySpriteTree.buildDob(myPrefix + name);
		if (!(dob instanceof DisplayObjectContainer)) return null;
		return new Armature(name, (DisplayObjectContainer) dob);
	}
}
