/*
 * A skinned separator between day tiles that has no content container and always draws its default
 * skin; setSelected hides it while selected and shows it otherwise.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.display.DisplayObject;
import rs.lib.gl.control.SkinnedContainer;

public class DayTileSeparator extends SkinnedContainer {
	public DisplayObject selectedSkin;
	private boolean myIsSelected = false;
	public DayTileSeparator() {
		super(null);
	}

	@Override
	protected DisplayObject doPickSkin() {
		return myDefaultSkin;
	}

	public void setSelected(boolean v) {
		if(myIsSelected == v) return;
		myIsSelected = v;
		setVisible(!myIsSelected);
		invalidateAll();
	}

	@Override
	protected void doInit()
	{

	}
}
