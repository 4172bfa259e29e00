/*
 * Anchors the part tree at the landscape itself and answers the view for the whole tree. It
 * creates no layer, so nothing is disposed on detach.
 */
package yo.lib.gl.stage.landscape;

/**
 * The root of a landscape's part tree; its dob and content container are the landscape itself.
 */
public class LandscapeRootPart extends LandscapePart {

	public LandscapeRootPart(Landscape landscape) {
		super(landscape, "root");
	}

	@Override
	protected void doAttachDob() {
		myDob = myLandscape;
		myContentContainer = myLandscape;
	}

	@Override
	public LandscapeView getLandscapeView() {
		return myLandscape.getView();
	}
}
