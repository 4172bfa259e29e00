/*
 * Landscape part that adds a SunGlowBox to its content container on attach, sizes it to the whole
 * landscape view on each layout, and disposes it on detach.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.sky.space.SunGlowBox;

public class SunGlowBoxPart extends LandscapePart {

	private SunGlowBox myBox;

	@Override
	protected void doAttach() {
		getYoStage();
		myBox = new SunGlowBox(this.getLandscapeView());
		
		getContentContainer().addChild(myBox);
		myBox.init();
		doLayout();
	}

	@Override
	protected void doDetach() {
		myBox.dispose();
	}
	
	@Override
	protected void doLayout() {
		LandscapeView lv = getLandscapeView();
		myBox.setSize(lv.getWidth(), lv.getHeight());
	}
}
