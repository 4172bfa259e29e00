/*
 * Draws the header's location label. It has one or two text fields, an optional geolocation icon
 * and an optional search icon, laid out left to right, or mirrored when right-to-left text is
 * active. Three text setters feed the layout. Override text takes precedence and clears the other
 * two. With secondary text, both lines are cut to one line each with an ellipsis. Otherwise the
 * primary text wraps to at most two lines. The text fields are created on the first stage add, so
 * layout and updateColors need the button to have been on a stage.
 */
package yo.app.forecast.widget;

import rs.lib.DebugLog;
import rs.lib.view.SignalSlots;
import rs.lib.view.StageView;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.calendar.Strings;
import rs.lib.util.Utils;

public class HeaderLocationButton extends rs.lib.gl.control.SkinnedContainer {
	public TexturedShape geoLocationIcon;
	public TexturedShape searchIcon;
	public float maxTextWidth = Float.NaN;
	private TextField primaryField;
	private TextField secondaryField;
	private String primaryText;
	private String secondaryText;
	private String overrideText;
	private final HeaderParent host;

	public HeaderLocationButton(HeaderParent h) {
		super(null);
		this.host = h;
	}

	/**
	 * The null check makes sure the fields are created only once, however many times the button is
	 * added to a stage. The secondary field starts hidden until secondary text is set.
	 */
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		if (primaryField == null) {
			SignalSlots slots = this.getStage().getResourceManager().getOwner();

			this.primaryField = new TextField(slots.getSecondSlot());
			this.addChild(primaryField);

			this.secondaryField = new TextField(slots.getFirstSlot());
			this.addChild(secondaryField);
			this.secondaryField.setVisible(false);

		}
	}

	@Override
	protected void doContentLayout() {
		// A zero width means the button has not been sized yet, so layout is skipped.
		if (getWidth() == 0) {
			return;
		}

		boolean dir = Strings.rtl;
		float density = this.getStage().getResourceManager().getScaleFactor();
		float gap = 8 * density;
		// The text width is the width minus the left padding, minus the search icon plus twice the
		// right margin, minus the visible geo icon plus the gap. Example at density 2, width 400,
		// padding 20, search icon 48, geo icon 32: 380 - 96 - 48 = 236.
		float maxWidth = getWidth() - this.paddingLeft;

		float marginRight = 12 * density;

		if (searchIcon != null) {
			maxWidth -= searchIcon.getWidth() + marginRight * 2;
		}
		if (geoLocationIcon.isVisible()) {
			maxWidth = maxWidth - geoLocationIcon.getWidth() - gap;
		}
		// logic part

		this.maxTextWidth = maxWidth;
		if (maxWidth < 10f) {
			DebugLog.analyticsAssert2("HeaderLocationButton.maxWidth is small", "maxWidth=" + maxWidth + ", getIconWidth()=" + this.getWidth() + ", gap=" + gap + ", searchIcon=" + (searchIcon != null ? searchIcon.getWidth() : "null") + ", geoLocationIcon=" + (geoLocationIcon != null ?
							geoLocationIcon.getWidth() : "null, paddingLeft=" + paddingLeft));
		}
		// layout part
		float x = paddingLeft;
		// In right-to-left mode x starts at -paddingLeft and each element is placed by subtracting
		// its width, so items run leftward.
		if (dir) {
			x = -paddingLeft;
		}
		float h = getHeight();
		float h2 = h/2;

		TexturedShape geoLocationIcon = this.geoLocationIcon;

		if (geoLocationIcon.isVisible()) {
			if (dir) {
				x -= geoLocationIcon.getWidth();
			}
			geoLocationIcon.setX(x);
			if (dir) {
				x -= gap;
			}
			else {
				x += geoLocationIcon.getWidth() + gap;
			}
		}

		this.primaryField.setMaxLines(2);
        if (overrideText != null) {
			this.primaryField.setMaxWidth(maxWidth);
            this.primaryField.setText(overrideText);
            secondaryField.setVisible(false);
        } else {
            secondaryField.setVisible(secondaryText != null);
			if (secondaryText != null) {
				// Both lines are cut to a single line that fits maxTextWidth, the same value as
				// maxWidth computed above.
				wrapTextToField(primaryField, primaryText, maxTextWidth);
				wrapTextToField(secondaryField, secondaryText, maxTextWidth);
			}
			else {
				this.primaryField.setMaxWidth(maxWidth);
				this.primaryField.setText(primaryText);
			}
        }

		float y;
		if (dir) x -= primaryField.getTextWidth();
		primaryField.setX(x);
		if (secondaryField.isVisible()) {
			// With two lines, the primary field sits one gap from the top and the secondary field
			// sits half a gap below it. A single line is centred vertically instead.
			primaryField.setY(y = gap);
			y +=  primaryField.getTextHeight();
			y += gap/2;
			secondaryField.setY(y);
			secondaryField.setX(x);

			if (geoLocationIcon.isVisible()) {
				geoLocationIcon.setY(primaryField.getY() + primaryField.getTextHeight() / 2 - geoLocationIcon.getHeight() / 2);
			}
		}
		else {
			primaryField.setY(h2 - primaryField.getTextHeight()/2);
		}

		// This runs after the two-line branch and replaces its icon y: the icon is centred on the
		// first line's height taken from the font metrics.
		if (geoLocationIcon != null) {
			int fontHeight = (int) primaryField.getFontMetrics().getLineHeight();
			geoLocationIcon.setY(primaryField.getY() + fontHeight/2 - geoLocationIcon.getHeight()/2);
		}

		if (searchIcon != null) {
			// The search icon sits one margin from the right edge; in right-to-left mode it sits
			// one margin in from the left edge, -width + margin.
			float v = this.getWidth() - searchIcon.getWidth() - marginRight;
			if (dir) {
				v = -this.getWidth() + marginRight;
			}
			searchIcon.setX(v);
			searchIcon.setY(h2 - searchIcon.getHeight() / 2);
		}
	}

	/**
	 * Setting non-null primary text clears any override text so the normal text shows again. An
	 * unchanged value does not invalidate.
	 */
	public void setPrimaryText (String text) {
		if (Utils.areEqual(this.primaryText, text)) {
			return;
		}
		this.primaryText = text;
		if (text != null) {
			overrideText = null;
		}
		invalidate();
	}

	public void setSecondaryText (String text) {
		if (Utils.areEqual(secondaryText, text)) {
			return;
		}
		this.secondaryText = text;
		this.invalidate();
	}

	/**
	 * Non-null override text clears both the primary and secondary text, so removing the override
	 * later leaves the label empty until they are set again.
	 */
	public void setOverrideText (String text) {
		if (Utils.areEqual(this.overrideText, text)) {
			return;
		}
		this.overrideText = text;
		if (text != null) {
			primaryText = null;
			secondaryText = null;
		}
		invalidate();
	}

	/**
	 * Removing the max width lets the full text be measured on one line. If it is too wide, one
	 * character is dropped per step and "..." is added until it fits. For example "Springfield"
	 * tries "Springfiel...", then "Springfie...", and so on. There are at most 200 steps, and an
	 * empty remainder leaves just "...".
	 */
	private void wrapTextToField(TextField field, String text, float maxWidth) {
		if (Float.isNaN(maxWidth)) {
			DebugLog.analyticsAssertNoLabel("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
			return;
		}
		field.setMaxWidth(Float.NaN);
		field.setText(text);
		if (text == null) {
			DebugLog.analyticsAssertNoLabel("text is null");
			return;
		}
		if (field.getTextWidth() > maxWidth) {
			// drop one character at a time until the ellipsized text fits
			String t = text;
			int count;
			for (count = 0; count < 200 && t.length() != 0; count++) {
				t = t.substring(0, t.length() - 1);
				field.setText(t + "...");
				if (field.getTextWidth() <= maxWidth) {
					break;
				}
			}
			if (count == 200) {
				DebugLog.analyticsAssertNoLabel("HeaderLocationButton.wrapTextToField(), too many iterations.");
			}
		}
	}

	/**
	 * Takes colour and alpha from the stage's "color" and "alpha" params and applies them to both
	 * fields.
	 */
	public void updateColors() {
		StageView stageView = this.getStage().getResourceManager();

		int textColor = stageView.getIntParam("color");
		float textAlpha = stageView.getFloatParam("alpha");

		this.primaryField.setColor(textColor);
		this.primaryField.setAlpha(textAlpha);

		this.secondaryField.setColor(textColor);
		this.secondaryField.setAlpha(textAlpha);
	}
}
