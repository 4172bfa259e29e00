/*
 * Wraps the given textured shape as its only child, so LighteningBox can move the container and
 * read the body's width for placement.
 */
package yo.lib.gl.stage.sky.lightening;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TexturedShape;

/**
 * One lightning bolt; its body is the bolt's image.
 */
public class Lightening extends DisplayObjectContainer {
	private final TexturedShape myBody;

	public Lightening(TexturedShape body) {
		myBody = body;
		name = "lightening";
		addChild(body);
	}

	public TexturedShape getBody() {
		return myBody;
	}
}
