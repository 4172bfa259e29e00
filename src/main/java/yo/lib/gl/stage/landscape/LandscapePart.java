/*
 * Drives a tree of parts through the display tree. Each public operation (init, attach, layout,
 * play, stage model change, special event) runs the part's own hook and then recurses into the
 * children in list order. Flags make init, attach, start and dispose run once, until detach clears
 * the attached flag. attach() finds or creates the dob, applies stored visibility, starts the part
 * on first attach, runs the hooks and children, then records the dob's position as the base for
 * parallax. detach() undoes these steps in reverse order.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.sound.SoundManager;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A node of a landscape's part tree. Life cycle: init() once the landscape is known, attach()
 * when the landscape is shown (doStart() on the first attach), detach(), dispose(). A part added
 * to an initialised or attached parent is initialised or attached at once.
 *
 * The dob of a named part is its parent's content child of that name, or, when there is none, a
 * container of its own with that name (a layer), added on top of the parent's content. A part
 * without a name has no dob and puts its content into its parent's content container. Children
 * are attached only while their parent has a content container.
 */
public class LandscapePart {
	public String name;
	protected Landscape myLandscape;
	protected LandscapePart myParent;
	/**
	 * The list order is the order of attach, layout and events; detach walks it backwards.
	 */
	protected ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();
	protected YoStageModel stageModel;
	/**
	 * The path the part was created with, e.g. the sprite tree path of a season book.
	 */
	protected String myPath;
	protected DisplayObject myDob;
	/**
	 * The dob that this part made itself; it is removed and disposed on detach.
	 */
	protected DisplayObject myCreatedDob;
	protected DisplayObjectContainer myContentContainer;
	protected boolean myIsAttached = false;
	protected boolean myIsDisposed = false;
	/**
	 * NaN means not set; a NaN parallax distance is inherited from the parents through
	 * requestDobParallaxDistance().
	 */
	protected float myDistance = Float.NaN;
	protected float myParallaxDistance = Float.NaN;
	private boolean myIsInitialised = false;
	private boolean myIsStarted = false;
	private boolean myIsPlay = false;
	private boolean myIsPreloaded = false;
	private Task2 myPreloadTask;
	/**
	 * The dob's position as of attach: parallax shifts are added to it, and detach() puts a found
	 * dob back to it.
	 */
	private float myDobX;
	private float myDobY;
	private boolean myIsVisible = true;
	/**
	 * Tells a visibility set by this part apart from the default, so untouched dobs keep their own
	 * visibility.
	 */
	private boolean myIsVisibilitySet = false;

	public LandscapePart() {
	}

	public LandscapePart(String name) {
		this.name = name;
	}

	public LandscapePart(String name, String path) {
		this.name = name;
		myPath = path;
	}

	public LandscapePart(Landscape landscape, String name) {
		myLandscape = landscape;
		this.name = name;
	}

	public final void init() {
		if (myIsInitialised) return;
		// A part made without a landscape takes its parent's.
		if (myLandscape == null && myParent != null) {
			myLandscape = myParent.myLandscape;
		}
		if (myLandscape == null) throw new IllegalStateException("landscape is not known, part=" + this);
		// The flag is set before doInit(), so add() calls inside doInit() initialise their
		// children at once, and the loop below skips them.
		myIsInitialised = true;
		stageModel = myLandscape.getStageModel();
		doInit();
		// Children added by doInit() are already initialised by add().
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).init();
		}
	}

	protected void doInit() {
	}

	public void add(LandscapePart part) {
		// A part can have only one parent; remove() it first to move it.
		if (part.myParent != null) throw new IllegalStateException("part already has a parent, part=" + part);
		part.myParent = this;
		myChildren.add(part);
		if (part.myLandscape == null) part.myLandscape = myLandscape;
		// A new child takes on the parent's play state at once.
		part.setPlay(myIsPlay);
		if (myIsInitialised) part.init();
		// A child added to an attached parent is attached only while the parent has a content
		// container.
		if (myIsAttached && myContentContainer != null) part.attach();
	}

	/**
	 * Takes the part out of the tree without disposing it; it may be added again. A part that is
	 * not a child is left as it is.
	 */
	public void remove(LandscapePart part) {
		if (part.myParent != this) return;
		// Detaching first lets a found dob go back to its recorded position.
		if (part.myIsAttached) part.detach();
		myChildren.remove(part);
		part.myParent = null;
	}

	/**
	 * Disposes every child.
	 */
	public void removeAll() {
		while (myChildren.size() != 0) {
			// dispose() removes the child from myChildren, so the list shrinks until it is empty;
			// children are taken from the end.
			myChildren.get(myChildren.size() - 1).dispose();
		}
	}

	public final void attach() {
		if (myIsAttached) return;
		if (!myIsInitialised) init();
		doAttachDob();
		// A visibility set before attach is applied to the dob found now.
		if (myDob != null && myIsVisibilitySet) myDob.setVisible(myIsVisible);
		myIsAttached = true;
		// doStart() runs only on the first attach, even if the part is detached and attached
		// again.
		if (!myIsStarted) {
			myIsStarted = true;
			doStart();
		}
		doAttach();
		// A part whose dob is not a container, or an unnamed part under a parent without content,
		// leaves its children detached.
		if (myContentContainer != null) {
			attachChildren();
		}
		doAfterAttach();
		if (myDob != null) {
			// Recorded after the hooks, so positions set by doAttach() or doAfterAttach() become
			// the parallax base.
			myDobX = myDob.getX();
			myDobY = myDob.getY();
			// When a descendant has its own parallax distance, this dob is not shifted. Descendant
			// dobs sit inside this one and would otherwise move with it as well as by their own
			// shift.
			if (!Float.isNaN(myParallaxDistance) && !isParallaxSetInDescendant()) {
				reflectParallax();
			}
		}
	}

	public final void detach() {
		if (!myIsAttached) return;
		// A created layer is disposed on detach anyway, so only a found dob is put back.
		if (myDob != null && myDob != myCreatedDob) {
			// the dob belongs to the parent's content, it is left where it was found
			myDob.setX(myDobX);
			myDob.setY(myDobY);
		}
		// Children leave before this part's hooks run, while its dob still exists.
		detachChildren();
		doDetach();
		doDetachDob();
		// The references are cleared, so the next attach looks the dob up again.
		myDob = null;
		myCreatedDob = null;
		myContentContainer = null;
		myIsAttached = false;
	}

	private void attachChildren() {
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).attach();
		}
	}

	private void detachChildren() {
		for (int i = myChildren.size() - 1; i >= 0; i--) {
			myChildren.get(i).detach();
		}
	}

	/**
	 * Finds or makes the dob, see the class comment.
	 */
	protected void doAttachDob() {
		DisplayObjectContainer parentContent = myParent != null ? myParent.getContentContainer() : null;
		if (name == null) {
			// An unnamed part has no dob, and its children go straight into the parent's content.
			myContentContainer = parentContent;
			return;
		}
		if (parentContent == null) throw new IllegalStateException("parent content container missing, part=" + this);
		DisplayObject dob = parentContent.getChildByName(name);
		if (dob == null) {
			DisplayObjectContainer layer = new DisplayObjectContainer();
			layer.name = name;
			// The new layer goes on top of the parent's existing content.
			parentContent.addChild(layer);
			dob = layer;
			myCreatedDob = layer;
		}
		myDob = dob;
		// A dob that is not a container gives no content container, so the part gets no children
		// attached.
		if (dob instanceof DisplayObjectContainer) {
			myContentContainer = (DisplayObjectContainer) dob;
		}
	}

	protected void doDetachDob() {
		// Only a layer this part created is disposed, and only once.
		if (myCreatedDob != null && !myCreatedDob.isDisposed()) {
			myCreatedDob.dispose();
		}
	}

	protected void doStart() {
	}

	protected void doAttach() {
	}

	protected void doAfterAttach() {
	}

	protected void doDetach() {
	}

	/**
	 * Children first, then the part itself; the part leaves its parent.
	 */
	public void dispose() {
		if (myIsDisposed) return;
		// Detaching first restores found dobs and disposes created layers before the children go.
		if (myIsAttached) detach();
		while (myChildren.size() != 0) {
			myChildren.get(myChildren.size() - 1).dispose();
		}
		doDispose();
		myIsDisposed = true;
		// A disposed part leaves its parent's list, so the parent's loops do not visit it again.
		if (myParent != null) {
			myParent.myChildren.remove(this);
			myParent = null;
		}
		myLandscape = null;
	}

	protected void doDispose() {
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	/**
	 * Preload of this part and its children, null when there is nothing left to load. A part's
	 * own preload task is made once and handed out once; after it has succeeded the part has
	 * nothing to preload, after it has failed a new one is made.
	 */
	public Task2 requestCompositePreloadTask() {
		if (!myIsInitialised) init();
		ArrayList<Task2> tasks = new ArrayList<Task2>();
		// a preload task already handed out is not handed out again
		if (myPreloadTask == null && !myIsPreloaded) {
			final Task2 task = doCreatePreloadTask();
			if (task != null) {
				myPreloadTask = task;
				task.onFinishSignal.addOnce(e -> {
					// A finish from a task that is no longer the current one is ignored.
					if (myPreloadTask != task) return;
					myPreloadTask = null;
					if (task.isSuccess()) myIsPreloaded = true;
				});
				tasks.add(task);
			}
			else {
				// A part with nothing to load is marked as preloaded, so doCreatePreloadTask() is
				// not asked again.
				myIsPreloaded = true;
			}
		}
		for (int i = 0; i < myChildren.size(); i++) {
			Task2 task = myChildren.get(i).requestCompositePreloadTask();
			if (task != null) tasks.add(task);
		}
		if (tasks.size() == 0) return null;
		// A single task is returned without a wrapper; two or more are grouped in one composite.
		if (tasks.size() == 1) return tasks.get(0);
		CompositeTask composite = new CompositeTask();
		composite.setName("LandscapePart preload, name=" + name);
		for (int i = 0; i < tasks.size(); i++) {
			composite.add(tasks.get(i));
		}
		return composite;
	}

	protected Task2 doCreatePreloadTask() {
		return null;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// doPlay() runs only while attached, but the flag is stored and the children get it either
		// way.
		if (myIsAttached) doPlay(value);
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).setPlay(value);
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	protected void doPlay(boolean value) {
	}

	public void layout() {
		// Detached parts and their subtrees skip layout.
		if (!myIsAttached) return;
		doLayout();
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).layout();
		}
	}

	protected void doLayout() {
	}

	public void stageModelChange(YoStageModelDelta delta) {
		if (!myIsAttached) return;
		doStageModelChange(delta);
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).stageModelChange(delta);
		}
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	/**
	 * Offered to the attached parts, this one first, until one handles it.
	 */
	public boolean specialEvent(String id) {
		if (!myIsAttached) return false;
		if (doSpecialEvent(id)) return true;
		for (int i = 0; i < myChildren.size(); i++) {
			// Depth-first in list order; the first part that returns true stops the search.
			if (myChildren.get(i).specialEvent(id)) return true;
		}
		return false;
	}

	protected boolean doSpecialEvent(String id) {
		return false;
	}

	/**
	 * The dob of a symbol of the season's content; the season book above answers.
	 */
	public DisplayObject buildDobForKey(String key) {
		// The request climbs to the nearest ancestor that overrides this method; reaching the top
		// of the tree throws.
		if (myParent == null) throw new IllegalStateException("no season book above, key=" + key);
		return myParent.buildDobForKey(key);
	}

	/**
	 * Shows or hides the dob; a part that never set it leaves the dob as it is.
	 */
	public void setVisible(boolean value) {
		myIsVisible = value;
		myIsVisibilitySet = true;
		// Without a dob, the value is applied on the next attach.
		if (myDob != null) myDob.setVisible(value);
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	public DisplayObjectContainer getContentContainer() {
		return myContentContainer;
	}

	/**
	 * While attached, the children are attached again to find their dobs in the new content.
	 */
	public void setContentContainer(DisplayObjectContainer value) {
		if (myContentContainer == value) return;
		// Children detach from the old content, so found dobs go back to their positions there,
		// and then attach into the new content.
		if (myIsAttached) detachChildren();
		myContentContainer = value;
		if (myIsAttached && value != null) attachChildren();
	}

	public LandscapePart getParent() {
		return myParent;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public LandscapeView getLandscapeView() {
		// Climbs to the root, which answers from the landscape.
		return myParent != null ? myParent.getLandscapeView() : null;
	}

	public YoStage getYoStage() {
		return myLandscape.getYoStage();
	}

	public Stage getStage() {
		return myLandscape.getStage();
	}

	public YoStageModel getStageModel() {
		return stageModel;
	}

	public SoundManager getSoundManager() {
		return stageModel.soundManager;
	}

	public float getVectorScale() {
		return getLandscapeView().getVectorScale();
	}

	public void setDistance(float value) {
		myDistance = value;
	}

	public float getDistance() {
		return myDistance;
	}

	public void setParallaxDistance(float value) {
		myParallaxDistance = value;
	}

	public float getParallaxDistance() {
		return myParallaxDistance;
	}

	/**
	 * The parallax distance of the dob: the part's own, or the nearest one set above it.
	 */
	public float requestDobParallaxDistance() {
		// Example: a part with NaN under a parent with distance 200 gets 200; NaN all the way to
		// the root gives NaN.
		if (!Float.isNaN(myParallaxDistance)) return myParallaxDistance;
		if (myParent != null) return myParent.requestDobParallaxDistance();
		return Float.NaN;
	}

	public boolean isParallaxSetInDescendant() {
		for (int i = 0; i < myChildren.size(); i++) {
			LandscapePart child = myChildren.get(i);
			// Checks the whole subtree, not only the direct children.
			if (!Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant()) return true;
		}
		return false;
	}

	public void reflectParallax() {
		doReflectParallax();
	}

	/**
	 * Shifts the dob from where it was on attach by the view's parallax at the dob's distance.
	 */
	protected void doReflectParallax() {
		if (myDob == null) return;
		// Example: base x 100 and a shift of (5, 0) give x 105. Each call starts from the base, so
		// repeated calls do not add up.
		Point2 shift = projectShiftAtDistance(requestDobParallaxDistance());
		myDob.setX(myDobX + shift.getX());
		myDob.setY(myDobY + shift.getY());
	}

	public Point2 projectShiftAtDistance(float distance) {
		return getLandscapeView().projectShiftAtDistance(distance, 1f);
	}

	public void setDistanceColorTransform(DisplayObject dob, float distance) {
		// The colour transform array is filled in place by the stage model, then applied to the
		// dob.
		float[] ct = dob.requestColorTransform();
		stageModel.findColorTransform(ct, distance);
		dob.applyColorTransform();
	}

	public void setDistanceColorTransform(DisplayObject dob, float distance, String layer) {
		float[] ct = dob.requestColorTransform();
		stageModel.findColorTransform(ct, distance, layer);
		dob.applyColorTransform();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", name=" + name;
	}
}
