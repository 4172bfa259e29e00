/*
 * Keeps its own width and height and a dirty flag. Size changes and invalidate() set the flag and
 * queue the container with the stage's GlResourceManager. That manager's validate() later calls
 * apply(), which runs doLayout() once for however many invalidations came before.
 */
package rs.lib.gl.ui;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.gl.skin.Applicable;

/**
 * A container with a size of its own that lays out its children in doLayout(). invalidate()
 * marks it for layout; the layout runs in apply(), which the stage's UI manager calls in the next
 * frame, or the owner calls directly.
 */
public class UiContainer extends DisplayObjectContainer implements Applicable {
	protected float myWidth = 0;
	protected float myHeight = 0;
	/**
	 * Starts dirty, so the first layout happens once the container reaches a stage, through
	 * doStageAdded().
	 */
	private boolean myIsInvalid = true;

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setWidth(float value) {
		setSize(value, myHeight);
	}

	public void setHeight(float value) {
		setSize(myWidth, value);
	}

	public void setSize(float width, float height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		invalidate();
	}

	public void invalidate() {
		myIsInvalid = true;
		requestValidation();
	}

	@Override
	public void apply() {
		if (!myIsInvalid) return;
		// Cleared before doLayout(), so an invalidate() made during layout marks the container
		// dirty again and queues it for another round.
		myIsInvalid = false;
		doLayout();
	}

	protected void doLayout() {
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		if (myIsInvalid) requestValidation();
	}

	private void requestValidation() {
		Stage stage = getStage();
		if (stage == null) return;
		if (stage.getResourceManager() instanceof GlResourceManager) {
			((GlResourceManager) stage.getResourceManager()).invalidateControl(this);
		}
	}
}
