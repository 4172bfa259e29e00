/*
 * Turns parsed atlas data into display objects. The constructor indexes symbols by name. buildDob
 * resolves a name to a symbol, built recursively into a new container, or else to an atlas image,
 * and createSprite wraps the result in a Sprite. getRoot builds the root symbol once and caches
 * it; dispose releases that root and the atlas texture.
 */
package rs.lib.gl.spritetree;

import java.util.HashMap;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.sprite.Sprite;
import rs.lib.gl.spritetree.atlas.AtlasData;
import rs.lib.gl.spritetree.atlas.NodeData;
import rs.lib.gl.spritetree.atlas.SymbolData;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * Display objects described by a sprite tree file: symbols are named templates whose children
 * are instances of other symbols or images of the atlas. Each build makes new objects; the root
 * is the instance of the root symbol, built once.
 */
public class SpriteTree {
	private final TextureAtlas atlas;
	private final HashMap<String, SymbolData> symbols = new HashMap<>();
	private final String rootName;
	private DisplayObjectContainer root;

	public SpriteTree(TextureAtlas atlas, AtlasData data) {
		this.atlas = atlas;
		int n = data.getSymbolCount();
		for (int i = 0; i < n; i++) {
			SymbolData symbol = data.getSymbol(i);
			// A later symbol with the same name replaces an earlier one.
			this.symbols.put(symbol.getName(), symbol);
		}
		this.rootName = data.getRoot();
	}

	public final TextureAtlas getAtlas() {
		return this.atlas;
	}

	public TextureRegion getTexture(String name) {
		return this.atlas.getTexture(name);
	}

	/**
	 * Null when the tree names no root symbol.
	 */
	public DisplayObjectContainer getRoot() {
		if (this.root == null && this.rootName != null) {
			// The root name must name a symbol: only symbols build containers, so a plain frame
			// would fail this cast.
			this.root = (DisplayObjectContainer) buildDob(this.rootName);
			this.root.name = this.rootName;
		}
		return this.root;
	}

	/**
	 * A new instance of the symbol of that name, or an image of the atlas frame of that name;
	 * null when there is neither.
	 */
	public DisplayObject buildDob(String name) {
		SymbolData symbol = this.symbols.get(name);
		// Symbols win over atlas frames of the same name.
		if (symbol != null) {
			return buildSymbol(symbol);
		}
		TextureRegion region = this.atlas.getTexture(name);
		if (region != null) {
			return new TexturedShape(region);
		}
		return null;
	}

	public Sprite createSprite(String name) {
		DisplayObject dob = buildDob(name);
		if (dob == null) throw new IllegalArgumentException("Symbol not found, name=" + name);
		return new Sprite(dob);
	}

	private DisplayObjectContainer buildSymbol(SymbolData symbol) {
		DisplayObjectContainer container = new DisplayObjectContainer();
		int n = symbol.getChildCount();
		for (int i = 0; i < n; i++) {
			NodeData node = symbol.getChild(i);
			// A node names either a symbol or a frame; when it names a symbol, its frame is never
			// looked at.
			DisplayObject child = node.getSymbol() != null ? buildDob(node.getSymbol()) : buildDob(node.getFrame());
			// The exception ends the whole build, so the caller never gets a tree with a missing
			// child.
			if (child == null) {
				throw new IllegalStateException("Missing symbol or frame in sprite tree, node=" + node.getName() + ", symbol=" + symbol.getName());
			}
			child.name = node.getName();
			child.setX(node.getX());
			child.setY(node.getY());
			// an image already carries the atlas scale, the node's scale comes on top of it
			child.setScaleX(child.getScaleX() * node.getScaleX());
			child.setScaleY(child.getScaleY() * node.getScaleY());
			// Rotation and alpha replace the child's values, unlike scale.
			child.setRotation(node.getRotation());
			child.setAlpha(node.getAlpha());
			container.addChild(child);
		}
		return container;
	}

	public void dispose() {
		if (this.root != null) {
			// The atlas texture is disposed whether or not the root was built, and every object
			// made by buildDob shares that texture.
			if (!this.root.isDisposed()) this.root.dispose();
			this.root = null;
		}
		this.atlas.dispose();
	}
}
