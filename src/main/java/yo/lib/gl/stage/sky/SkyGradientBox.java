/*
 * Keeps a pool of colour quads, one for each gradient interval, and rebuilds their positions and
 * colours on validation. The pool shrinks or grows to match the model's gradient.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import rs.lib.color.spec.ColorFill;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;

import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The sky's background: one quad between each two stops of the sky model's gradient, its top
 * vertices in the upper stop's colour and its bottom vertices in the lower stop's.
 */
public class SkyGradientBox extends SkyPartBox {
	/**
	 * The quad for interval i lies between gradient stops i and i + 1.
	 */
	private final ArrayList<ColorQuad> myQuads = new ArrayList<ColorQuad>();

	public SkyGradientBox(Sky sky) {
		super(sky);
		name = "gradient";
	}

	@Override
	protected void doContentVisible(boolean visible) {
		// Hidden boxes are not invalidated; becoming visible triggers a rebuild with the current
		// gradient.
		if (visible) invalidate();
	}

	@Override
	protected void doSkyChange(SignalEvent event) {
		SkyModelDelta delta = (SkyModelDelta) event.data;
		// Any stage model change may change the gradient colours, so it also invalidates.
		if (delta.all || delta.size || delta.mist || delta.stageDelta != null) invalidate();
	}

	@Override
	protected void doValidate() {
		ArrayList<ColorFill> gradient = getSkyModel().getGradient();
		// With zero or one stop, n is at most 0 and every quad is removed.
		int n = gradient.size() - 1;
		while (myQuads.size() > n) {
			// Surplus quads are taken from the end and disposed.
			myQuads.remove(myQuads.size() - 1).dispose();
		}
		while (myQuads.size() < n) {
			ColorQuad quad = new ColorQuad();
			myQuads.add(quad);
			addChild(quad);
		}
		float h = getHeight();
		for (int i = 0; i < n; i++) {
			ColorFill from = gradient.get(i);
			ColorFill to = gradient.get(i + 1);
			ColorQuad quad = myQuads.get(i);
			// A stop with ratio 0 sits at the top, and one with ratio 255 sits at the bottom, at
			// the box height h.
			float y1 = from.ratio / 255 * h;
			float y2 = to.ratio / 255 * h;
			quad.setY(y1);
			// The height y2 - y1 assumes the stops are in ascending ratio order.
			quad.setSize(getWidth(), y2 - y1);
			quad.setVertexColor(0, from.color);
			quad.setVertexColor(1, from.color);
			quad.setVertexColor(2, to.color);
			quad.setVertexColor(3, to.color);
		}
	}

}
