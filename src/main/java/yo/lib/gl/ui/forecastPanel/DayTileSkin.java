/*
 * Lays a front over a back and keeps both at the skin's size.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.display.DisplayObject;
import rs.lib.gl.skin.Applicable;
import rs.lib.gl.ui.UiContainer;
import rs.lib.gl.util.DisplayUtil;

/**
 * The skin of the selected day tile: a tab in front, opened towards the panel below it, over a
 * back that fills the tile.
 */
public class DayTileSkin extends UiContainer {
	private final DisplayObject myFront;
	private final DisplayObject myBack;

	public DayTileSkin(DisplayObject front, DisplayObject back) {
		myFront = front;
		myBack = back;
		// The back is added first, so the front draws over it.
		addChild(back);
		addChild(front);
	}

	@Override
	protected void doLayout() {
		DisplayUtil.INSTANCE.setSize(myBack, myWidth, myHeight);
		DisplayUtil.INSTANCE.setSize(myFront, myWidth, myHeight);
		// apply runs after the size is set, so skins that support it redraw at the new size.
		if (myBack instanceof Applicable) ((Applicable) myBack).apply();
		if (myFront instanceof Applicable) ((Applicable) myFront).apply();
	}
}
