/*
 * Places an actor on the screen from its world position. Every change of world x, y or z, of
 * direction or of projector goes through reflectPosition(), which sets the actor's own x and y and
 * the content's scale. Because position and depth scale sit on different objects, setScale()
 * stacks on top of the depth scale. A projector's onChange also calls reflectPosition(), so the
 * actor follows camera changes until the projector is replaced or the actor is disposed. When z
 * order update is on, the actor reorders itself among its siblings on every z change and whenever
 * it is added.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.DirectionUtil;
import rs.lib.Projector;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * A thing that lives in a landscape view at a world position (x, y, z). Through its projector the
 * world position gives its place on the screen and the scale of its content; without a projector
 * the world x and y are the screen x and y. The content faces right; direction 1 (left) mirrors
 * it. With z order update on, the actor keeps its place among its siblings far to near.
 */
public class LandscapeActor extends Actor {
	public float xSpeed = 0;
	public float ySpeed = 0;
	public float zSpeed = 0;
	protected final LandscapeView myLandscapeView;
	protected final DisplayObject myContent;
	protected float myWorldX = 0;
	protected float myWorldY = 0;
	protected float myWorldZ = 0;
	private Projector myProjector;
	private int myDirection = 2;
	private boolean myIsZOrderUpdateEnabled = false;

	/**
	 * Re-projects the actor with the same world position when the projector changes.
	 */
	private final EventListener<Event> onProjectorChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			reflectPosition();
		}
	};

	public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
		myLandscapeView = landscapeView;
		myContent = content;
		// The content is a child of the actor, so moving the actor moves the content, and the
		// content alone carries the depth scale and the mirroring.
		addChild(content);
	}

	@Override
	protected void doDispose() {
		// Drops the onChange subscription so the projector no longer calls into this disposed
		// actor.
		setProjector(null);
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// Reordering needs a parent, so an actor that already has a z is sorted as soon as it is
		// added.
		if (myIsZOrderUpdateEnabled) updateZOrder();
	}

	public LandscapeView getLandscapeView() {
		return myLandscapeView;
	}

	public YoStageModel getStageModel() {
		return myLandscapeView.getStageModel();
	}

	public DisplayObjectContainer getContainer() {
		return (DisplayObjectContainer) myContent;
	}

	public Projector getProjector() {
		return myProjector;
	}

	public void setProjector(Projector value) {
		if (myProjector == value) return;
		// The old projector is unsubscribed first, so only one projector ever drives this actor.
		if (myProjector != null) myProjector.onChange.remove(onProjectorChange);
		myProjector = value;
		if (value != null) value.onChange.add(onProjectorChange);
		reflectPosition();
	}

	public float getWorldX() {
		return myWorldX;
	}

	public void setWorldX(float value) {
		myWorldX = value;
		reflectPosition();
	}

	public float getWorldY() {
		return myWorldY;
	}

	public void setWorldY(float value) {
		myWorldY = value;
		reflectPosition();
	}

	public float getWorldZ() {
		return myWorldZ;
	}

	public void setWorldZ(float value) {
		// An unchanged z skips both the projection and the sibling reorder.
		if (myWorldZ == value) return;
		myWorldZ = value;
		reflectPosition();
		if (myIsZOrderUpdateEnabled) updateZOrder();
	}

	public float getScreenX() {
		return getX();
	}

	/**
	 * Moves the actor to the screen x at its current depth.
	 */
	public void setScreenX(float value) {
		// The inverse projection at the current depth keeps z as it is; without a projector the
		// screen x is stored as the world x.
		myWorldX = myProjector != null ? myProjector.screenXToWorldX(value, myWorldZ) : value;
		reflectPosition();
	}

	public float getScreenY() {
		return getY();
	}

	public void setScreenY(float value) {
		myWorldY = myProjector != null ? myProjector.screenYToWorldY(value, myWorldZ) : value;
		reflectPosition();
	}

	/**
	 * The actor's own scale; the depth scales its content.
	 */
	public float getScale() {
		return getScaleX();
	}

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}

	/**
	 * The scale of the content by its depth, without the mirroring.
	 */
	public float getDobScale() {
		// Only scaleX takes the direction's sign, so scaleY gives the depth scale without the
		// mirroring.
		return Math.abs(myContent.getScaleY());
	}

	public int getDirection() {
		return myDirection;
	}

	public void setDirection(int value) {
		if (myDirection == value) return;
		myDirection = value;
		reflectPosition();
	}

	/**
	 * -1 for left, 1 otherwise.
	 */
	public int getDirectionSign() {
		return DirectionUtil.getHorizontalFactor(myDirection) == -1 ? -1 : 1;
	}

	public void setZOrderUpdateEnabled(boolean value) {
		if (myIsZOrderUpdateEnabled == value) return;
		myIsZOrderUpdateEnabled = value;
		if (value) updateZOrder();
	}

	protected void reflectPosition() {
		// With no projector, the content scale stays 1.
		float scale = 1;
		if (myProjector != null) {
			setX(myProjector.worldXToScreenX(myWorldX, myWorldZ));
			setY(myProjector.worldYToScreenY(myWorldY, myWorldZ));
			scale = myProjector.zToScale(myWorldZ);
		}
		else {
			setX(myWorldX);
			setY(myWorldY);
		}
		// Example: zToScale gives 0.5 and the direction is left, so the content gets scaleX -0.5
		// and scaleY 0.5.
		myContent.setScaleX(getDirectionSign() * scale);
		myContent.setScaleY(scale);
	}

	/**
	 * Puts the actor in front of the farther actors among its siblings and behind the nearer ones.
	 * Only the drawing order changes; the actor is not taken off its parent.
	 */
	private void updateZOrder() {
		DisplayObjectContainer parent = this.parent;
		if (parent == null) return;
		ArrayList<DisplayObject> children = parent.getChildren();
		// The actor is removed first, so the search below compares it only with the others and the
		// insertion index matches the shortened list.
		children.remove(this);
		int n = children.size();
		int index = n;
		for (int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			// Only LandscapeActor siblings are compared; other children are skipped. Example:
			// sibling actors with z 30, 20 and 10 and this actor at z 15 give index 2, in front of
			// the one at 10. If no sibling actor has a smaller z, the actor goes to the end.
			if (child instanceof LandscapeActor && ((LandscapeActor) child).myWorldZ < myWorldZ) {
				index = i;
				break;
			}
		}
		children.add(index, this);
	}
}
