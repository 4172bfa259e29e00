/*
 * Walks the tree depth first, writing each object and then its subtree before its next sibling,
 * and indents by two spaces per level.
 */
package rs.lib.gl.util;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Writes the display tree below an object as indented text, one object a line: its class, name,
 * position, alpha and, when hidden, "hidden".
 */
public class DisplayTreeDumper {
	public static String dump(DisplayObject root) {
		StringBuilder out = new StringBuilder();
		dump(root, 0, out);
		return out.toString();
	}

	private static void dump(DisplayObject obj, int depth, StringBuilder out) {
		for (int i = 0; i < depth; i++) out.append("  ");
		out.append(obj.getClass().getSimpleName());
		if (obj.name != null) out.append(" \"").append(obj.name).append('"');
		out.append(" x=").append(obj.getX()).append(" y=").append(obj.getY());
		// Alpha is written only when it differs from 1, so a named, hidden object at full alpha
		// one level down reads as   Sprite "bg" x=0.0 y=10.0 hidden.
		if (obj.getAlpha() != 1) out.append(" alpha=").append(obj.getAlpha());
		if (!obj.isVisible()) out.append(" hidden");
		out.append('\n');
		if (!(obj instanceof DisplayObjectContainer)) return;
		ArrayList<DisplayObject> children = ((DisplayObjectContainer) obj).getChildren();
		for (int i = 0; i < children.size(); i++) {
			dump(children.get(i), depth + 1, out);
		}
	}
}
