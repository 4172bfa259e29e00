/*
 * Writes a poster title into the cinema marquee and tints it with the scene light. setupTitle must
 * run first. It finds the "background" and "background_night" children and adds a centered
 * upper-case label. updateLight then shows the background for the time of day and recolors
 * everything.
 */
package yo.lib.gl.town.landmarks;

import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.text.TextField;

public class MarqueeTitle {
	private CinemaPart owner;
	private DisplayObjectContainer titleContainer;
	private DisplayObject backgroundDay;
	private DisplayObject backgroundNight;
	private TextField titleLabel;

	public MarqueeTitle(CinemaPart owner) {
		this.owner = owner;
	}

	public void setupTitle(DisplayObjectContainer container, PosterInfo posterInfo) {
		titleContainer = container;
		backgroundDay = container.getChildByName("background");
		backgroundNight = container.getChildByName("background_night");
		
		TextFormat textFormat = owner.getYoStage().mediumFontStyle;

		titleLabel = new TextField(textFormat);
		float textSize = textFormat.getSize();
		float vectorScale = owner.getVectorScale();
		// Scales the font so its size maps to 12 vector units: text size 24 at vector scale 2
		// gives scale 1.
		float scale = 12 * vectorScale / textSize;
		titleLabel.setFiltering(1);
		titleLabel.setScaleX(scale);
		titleLabel.setScaleY(scale);
		titleLabel.setColor(0x00555555);
		
		// Divided by the label scale because the label's own scale multiplies it back, which
		// leaves 2.5 vector units on screen.
		float letterSpacing = 2.5f * vectorScale / scale;
		titleLabel.setLetterSpacing(letterSpacing);

		titleContainer.addChild(titleLabel);
		
		String title = posterInfo.title.toUpperCase();
		titleLabel.setText(title);
		// Centers the scaled text in a 160 by 20 unit area.
		titleLabel.setX(160 * vectorScale / 2 - ((titleLabel.getTextWidth() * scale) / 2));
		titleLabel.setY(20 * vectorScale / 2 - ((titleLabel.getTextHeight() * scale) / 2));
	}
	
	public void updateLight(float[] dayColorTransform, float[] nightColorTransform, boolean night) {
		backgroundDay.setVisible(!night);
		backgroundNight.setVisible(night);

		if (night) {
			backgroundNight.setColorTransform(nightColorTransform);
		}
		else {
			backgroundDay.setColorTransform(dayColorTransform);
		}
		
		float[] rgt = titleLabel.requestColorTransform();
		// The label color is rebuilt from the base grey on each call, so transforms do not pile up
		// across updates.
		ColorTransform.instance.setRgb(rgt, 0x00555555);
		ColorTransform.concat(rgt, dayColorTransform);
		titleLabel.setColorTransform(rgt);
	}
	
}
