/*
 * Builds and refreshes a phone inspector part that shows the moon phase as a percentage. Below the
 * text, an arrow's angle shows whether the moon is growing or shrinking. doAttach creates the text
 * and arrow once in a vertical container. update fills them from the host's moment model, and
 * updateColor applies the host text color and alpha to the whole container.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.ArrowControl;

public class MoonPhasePart extends PhoneInspectorPart{
	private TextField myTxt;
	private ArrowControl myArrow;
	/**
	 * Arrow angles in degrees, which update converts to radians.
	 */
	public static float ANGLE_GROWING = -155 ;
	public static float ANGLE_SHRINKING = -25 ;
	private LayoutContainer myContainer;
	
	
	public void doAttach() {
		if(myContainer != null) return;
		
		LayoutAlgorithm layout = new LayoutAlgorithm();
		layout.setDirection(LayoutAlgorithm.DIRECTION_VERTICAL);
		
		myContainer = new LayoutContainer(layout);
		myContainer.name = "moonPhase";
		myTxt = myHost.createSimpleTextField("[moonPhase]");
		myContainer.addChild(myTxt);
		
		TexturedShape arrowShape = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("arrow1"));
		arrowShape.setFiltering(1);
		myArrow = new ArrowControl(arrowShape);
		myContainer.addChild(myArrow);
	}
	public void update() {
		String capitalizedLabel = Strings.get("Moon Phase");
		double phase = myHost.getMomentModel().astro.sunMoonState.phase;
		// Converts the fraction to a whole percent. For example, 0.456 becomes 45.6, rounds to 46
		// and is shown as "46%".
		phase =  Math.round(phase * 100);
		String text = capitalizedLabel + " " + (long) phase + "%";
		myTxt.setText(text);
		float direction = myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING;
		direction = (float) (direction * Math.PI / 180);
		myArrow.setDirection(direction);
		myContainer.invalidate();
		updateColor();
	}
	public void onSchemeChange() {
		updateColor();
	}
	private void updateColor() {
		// The color and alpha are set once on the container rather than on each child.
		myContainer.setColor(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}
	@Override
	public DisplayObject getView() {
		return (DisplayObject)myContainer;
	}
	@Override
	public void doDetach() {
	}
}
