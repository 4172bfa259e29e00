/*
 * Builds a landscape view from a classic sky part and a land part that has no content of its own.
 * On attach that land part adds a sky stub covering the land below the horizon, and on detach it
 * disposes the stub.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * A view of the sky above a land without content; the land's size comes from the view manifest,
 * and while it is known, the land below the horizon shows the sky's horizon colour.
 */
public class SkyLandscapeView extends LandscapeView {

	public SkyLandscapeView(Landscape landscape) {
		super(landscape);
		addSkyPart(new ClassicSkyPart("sky"));
		addLandPart(new LandPart("land") {
			private LandscapeStubOfSky myStub;

			@Override
			protected void doAttach() {
				super.doAttach();
				int horizonLevel = getSkyHorizonLevel();
				// -1 marks an unknown horizon level or land width. In that case no stub is made,
				// and doDetach() has nothing to dispose.
				if (horizonLevel == -1 || getWidth() == -1) return;
				myStub = new LandscapeStubOfSky(getLandscapeView());
				myStub.setY(horizonLevel);
				myStub.setWidth(getWidth());
				myStub.setHeight(getHeight() - horizonLevel);
				getContentContainer().addChild(myStub);
			}

			@Override
			protected void doDetach() {
				if (myStub == null) return;
				myStub.dispose();
				myStub = null;
			}
		});
	}
}
