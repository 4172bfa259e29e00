/*
 * clean finds the "particles" child of the host's content and disposes its children one by one,
 * last first. It does nothing when either the content or the layer is absent.
 */
package yo.lib.gl.landscapes.newyear.streetlife;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.street.StreetLife;

/**
 * The particles on the street: the children of its "particles" layer. clean() takes them all off.
 */
public class ParticleManager {
	private final StreetLife myHost;

	public ParticleManager(StreetLife host) {
		myHost = host;
	}

	public void clean() {
		DisplayObjectContainer content = myHost.getContentContainer();
		if (content == null) return;
		DisplayObjectContainer layer = (DisplayObjectContainer) content.getChildByName("particles");
		if (layer == null) return;
		// The loop ends only if dispose takes the child out of the layer, so the count falls by
		// one each pass.
		while (layer.getChildren().size() != 0) {
			layer.getChildAt(layer.getChildren().size() - 1).dispose();
		}
	}
}
