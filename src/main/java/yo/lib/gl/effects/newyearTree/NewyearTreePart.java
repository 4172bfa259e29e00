/*
 * Creates and removes a New Year tree sprite as the New Year monitor shows or hides garlands. The
 * garland listener is added on attach and removed on detach. update() builds the tree, inserts it
 * behind its named neighbour, or disposes it. Light changes only recolour an existing tree.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A New Year tree at (vectorX, vectorY) in vector units, shown while the New Year monitor hangs
 * garlands. It stands just behind the object named by the part's parent name, when there is
 * one; its lights shine in the dark.
 */
public class NewyearTreePart extends LandscapePart {
	public float vectorX;
	public float vectorY;
	public float scale = 1;
	/**
	 * The tree is given this name, so other code can find it by name.
	 */
	private final String myTreeName;
	private final String myParentName;
	private DisplayObject myTree;

	private final EventListener<Event> onGarlandsVisibleChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public NewyearTreePart(float distance, String name, String parentName) {
		myTreeName = name;
		myParentName = parentName;
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		// The tree's visibility follows the garland flag from now on, and it is evaluated once
		// right away.
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		update();
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		removeTree();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void update() {
		if (!stageModel.newYearMonitor.toShowGarlands()) {
			removeTree();
			return;
		}
		// An existing tree is kept, so repeated garland events do not rebuild it.
		if (myTree == null) {
			float s = getVectorScale();
			DisplayObject tree = getYoStage().getTextureController().landscapeShareTask.getSpriteTree().buildDob("NewyearTree");
			tree.name = myTreeName;
			tree.setX(vectorX * s);
			tree.setY(vectorY * s);
			tree.setScaleX(scale * s);
			tree.setScaleY(scale * s);
			DisplayObjectContainer container = getContentContainer();
			DisplayObject front = myParentName != null ? container.getChildByName(myParentName) : null;
			if (front != null) {
				// Inserting at the neighbour's index pushes the neighbour one step up, so the tree
				// draws just behind it. With no parent name, or no child of that name, the tree
				// goes on top.
				container.addChildAt(tree, container.getChildren().indexOf(front));
			} else {
				container.addChild(tree);
			}
			myTree = tree;
		}
		updateLight();
	}

	private void updateLight() {
		if (myTree == null) return;
		// In the dark, the "light" colouring replaces "ground" and lights up the tree.
		setDistanceColorTransform(myTree, myDistance, stageModel.light.isDarkForHuman() ? "light" : "ground");
	}

	private void removeTree() {
		if (myTree == null) return;
		myTree.dispose();
		myTree = null;
	}
}
