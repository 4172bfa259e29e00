/*
 * Shows a row of page crumbs. setCount makes or drops crumb shapes. Each layout gives every crumb
 * its texture according to the selection, places the crumbs left to right with a gap and sizes the
 * bar to the row.
 */
package yo.lib.gl.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.gl.control.Control;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * A row of crumbs, one for each page, the crumb of the selected page drawn with its own texture.
 * The theme sets both textures.
 */
public class CrumbBar extends Control {
	private final ArrayList<TexturedShape> myCrumbs = new ArrayList<>();
	private TextureRegion myCrumbTexture;
	private TextureRegion mySelectedCrumbTexture;
	private int mySelectedIndex = 0;

	public CrumbBar() {
		name = "crumbBar";
	}

	public void setCrumbTexture(TextureRegion value) {
		myCrumbTexture = value;
		invalidate();
	}

	public void setSelectedCrumbTexture(TextureRegion value) {
		mySelectedCrumbTexture = value;
		invalidate();
	}

	/**
	 * Makes the crumbs; without the theme's textures there are none.
	 */
	public void setCount(int value) {
		// Set both textures before the count: a count given earlier makes no crumbs and is not
		// kept.
		if (myCrumbTexture == null || mySelectedCrumbTexture == null) return;
		while (myCrumbs.size() > value) removeChild(myCrumbs.remove(myCrumbs.size() - 1));
		while (myCrumbs.size() < value) {
			TexturedShape crumb = new TexturedShape(myCrumbTexture);
			myCrumbs.add(crumb);
			addChild(crumb);
		}
		invalidate();
	}

	public void setSelectedIndex(int value) {
		if (mySelectedIndex == value) return;
		mySelectedIndex = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		float gap = 6 * getStage().getResourceManager().getScaleFactor();
		float x = 0;
		float h = 0;
		for (int i = 0; i < myCrumbs.size(); i++) {
			TexturedShape crumb = myCrumbs.get(i);
			// The texture is set on every layout, so a changed selection or texture shows after
			// invalidate; an index out of range selects no crumb.
			crumb.setTexture(i == mySelectedIndex ? mySelectedCrumbTexture : myCrumbTexture);
			crumb.setX(x);
			x += crumb.getWidth() + gap;
			h = Math.max(h, crumb.getHeight());
		}
		// The trailing gap is dropped: three crumbs 10 wide with a gap of 12 give x = 66 and a
		// width of 54, and no crumbs give 0.
		setSizeInternal(Math.max(0, x - gap), h, false);
	}
}
