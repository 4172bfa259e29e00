/*
 * Builds and refreshes an inspector row with two icon-over-text labels, one for the sunrise time
 * and one for the sunset time of the host's current moment. doAttach builds both labels once, each
 * with a fixed text width. update formats both times through the system clock and then reapplies
 * the host text color and alpha. onSchemeChange reapplies the color and alpha without changing the
 * texts.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LabeledSkin;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.texture.Platform;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlobalAssets;

public class SunRiseSetLine extends TabletInspectorLine {
	private LayoutContainer myContainer;
	private LabeledSkin mySunriseLabel;
	private LabeledSkin mySunsetLabel;
	
	
	public void doAttach() {
		// This guard keeps a second attach from building a duplicate set of labels.
		if(myContainer != null) return;
		
		float d = Platform.Companion.getCurrentStage().getResourceManager().getScaleFactor();
		
		LayoutAlgorithm layout = new LayoutAlgorithm();
		layout.setGap(10 * d);
		
		myContainer = new LayoutContainer(layout);
		
		// Sizes are multiplied by the stage scale factor d. With d = 2, the text width is 150 and
		// the icon gap is 8.
		float space = 4 * d;
		float width = 75 * d;
		TextField txt = new TextField(myHost.fontStyle);
		txt.alignment = 0;
		txt.setTextWidth(width);
		TexturedShape icon = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("sunrise"));
		mySunriseLabel = new LabeledSkin(icon, txt);
		myContainer.addChild(mySunriseLabel);
		// The icon-to-text gap of 4 dp.
		mySunriseLabel.setGap(space);
		LayoutAlgorithm skinLayout = (LayoutAlgorithm)mySunriseLabel.getLayoutAlgorithm();
		// The vertical direction stacks each label's icon above its time text.
		skinLayout.setDirection(LayoutAlgorithm.DIRECTION_VERTICAL);
		
		txt = new TextField(myHost.fontStyle);
		txt.alignment = 0;
		txt.setTextWidth(width);
		icon = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("sunset"));
		mySunsetLabel = new LabeledSkin(icon, txt);
		myContainer.addChild(mySunsetLabel);
		mySunsetLabel.setGap(space);
		skinLayout = (LayoutAlgorithm)mySunsetLabel.getLayoutAlgorithm();
		skinLayout.setDirection(LayoutAlgorithm.DIRECTION_VERTICAL);
	}
	public void doDetach() {
	}
	public void update() {
		long sunRise = myHost.getMomentModel().day.getSunRiseSetTime().getSunrise();
		String time;
		// A timestamp of 0 is treated as no sunrise. In that case the localized word for absent is
		// shown in lowercase instead of a time.
		if(sunRise != 0)
			time = SystemContext.getInstance().getClock().formatWithOptions(sunRise, false, true);
		else
			time = Strings.get("Absent").toLowerCase(Locale.getDefault());
		mySunriseLabel.setText(time);
		
		// Sunset follows the same rule, and the time variable from the sunrise step is reused.
		long sunSet = myHost.getMomentModel().day.getSunRiseSetTime().getSunset();
		if(sunSet != 0)
			time = SystemContext.getInstance().getClock().formatWithOptions(sunSet, false, true);
		else
			time = Strings.get("Absent").toLowerCase(Locale.getDefault());
		mySunsetLabel.setText(time);
		
		// Marks the layout as stale so it is recomputed for the new texts.
		myContainer.invalidate();
		updateColor();
	}
	public void onSchemeChange() {
		updateColor();
	}
	/**
	 * Both labels get the same host color and alpha.
	 */
	private void updateColor() {
		int color = myHost.getTextColor();
		float textAlpha = myHost.getTextAlpha();
		mySunriseLabel.setColor(color);
		mySunriseLabel.setAlpha(textAlpha);
		mySunsetLabel.setColor(color);
		mySunsetLabel.setAlpha(textAlpha);
	}
	@Override
	public DisplayObject getView() {
		return myContainer;
	}


}
