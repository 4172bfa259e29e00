/*
 * Draws an arc band as 32 textured quads, each given one vertical slice of the texture. layout()
 * recomputes every quad's corners whenever the radius, width or angles change, and the constructor
 * runs it once for the defaults: radius 100, width 20, and the upper half circle from -π to 0.
 */
package rs.lib.gl.effect;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * A rainbow arc around its own origin: a band of the given width whose outer edge has the given
 * radius, from angle a1 to angle a2 (radians, y pointing down, so negative angles are above the
 * origin). The texture is stretched along the arc, its height across the band from the outer edge
 * in.
 */
public class Rainbow extends DisplayObjectContainer {
	private static final int SEGMENTS = 32;
	private final TexturedShape[] segments = new TexturedShape[SEGMENTS];
	private float radius = 100;
	private float width = 20;
	private float angle1 = (float) -Math.PI;
	private float angle2 = 0;

	public Rainbow(Texture texture) {
		float sliceWidth = texture.getWidth() / (float) SEGMENTS;
		for (int i = 0; i < SEGMENTS; i++) {
			TextureRegion region = new TextureRegion(texture, new Rectangle(i * sliceWidth, 0, sliceWidth, texture.getHeight()));
			segments[i] = new TexturedShape(region, true);
			addChild(segments[i]);
		}
		layout();
	}

	public void setRadius(float value) {
		radius = value;
		layout();
	}

	public void setAngles(float a1, float a2) {
		angle1 = a1;
		angle2 = a2;
		layout();
	}

	public void setWidth(float value) {
		width = value;
		layout();
	}

	private void layout() {
		// Clamping keeps the inner edge at the origin when width exceeds radius, which turns the
		// band into a filled sector.
		float inner = Math.max(0, radius - width);
		for (int i = 0; i < SEGMENTS; i++) {
			// Segment i spans an equal share of the range: with the defaults, segment 0 runs from
			// -π to -31π/32.
			double a = angle1 + (angle2 - angle1) * i / (double) SEGMENTS;
			double b = angle1 + (angle2 - angle1) * (i + 1) / (double) SEGMENTS;
			TexturedShape s = segments[i];
			// The outer edge takes vertices 0 and 1 and the inner edge takes 2 and 3, matching the
			// texture's top running along the outside.
			s.setVertexPosition(0, (float) (radius * Math.cos(a)), (float) (radius * Math.sin(a)));
			s.setVertexPosition(1, (float) (radius * Math.cos(b)), (float) (radius * Math.sin(b)));
			s.setVertexPosition(2, (float) (inner * Math.cos(b)), (float) (inner * Math.sin(b)));
			s.setVertexPosition(3, (float) (inner * Math.cos(a)), (float) (inner * Math.sin(a)));
		}
	}
}
