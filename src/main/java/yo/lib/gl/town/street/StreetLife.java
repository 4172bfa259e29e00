/*
 * Manages a street part of the landscape. Roads are registered through addRoad. The actors sprite
 * tree loads as the preload task and is taken up on attach. A men controller, made on first use,
 * runs while the part is attached and is dropped on detach together with every actor. Actors are
 * kept both in myActors and in the content container, and their play state follows the part's.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsTask;
import rs.lib.l.task.Task2;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * The life of a town street: its roads, and the actors (vehicles, men, animals) on them, drawn
 * from the actors sprite tree and placed by the projector. carStreetIndices index the car streets
 * in roads, manStreetIndices the streets men walk in streets; addRoad() keeps both. The men
 * controller walks men along the man streets while the part is attached.
 */
public class StreetLife extends LandscapePart {
	public Projector projector;
	public final ArrayList<Road> roads = new ArrayList<>();
	public final ArrayList<Street> streets = new ArrayList<>();
	public final ArrayList<Integer> carStreetIndices = new ArrayList<>();
	public final ArrayList<Integer> manStreetIndices = new ArrayList<>();
	/**
	 * 1 where the traffic keeps left.
	 */
	public int countryTrafficSide = 0;
	/**
	 * The depth at which sounds play at their own volume; NaN for no fall-off with depth.
	 */
	public float identityVolumeZ = Float.NaN;
	/**
	 * Assets path of the actors sprite tree (path.bin and path.png).
	 */
	public String actorsPath = "town/actors";
	protected SpriteTree myActorsSpriteTree;
	private SpriteTreeAssetsTask myActorsLoadTask;
	private CreatureContext myCreatureContext;
	private MenController myMenController;
	private final ArrayList<LandscapeActor> myActors = new ArrayList<>();

	public StreetLife(String id) {
		super(id);
	}

	/**
	 * Streets come before the other roads, so that a street's index is the same in roads and in
	 * streets. Car streets carry the vehicles, the other streets the men.
	 */
	public void addRoad(Road road) {
		roads.add(road);
		if (!(road instanceof Street)) return;
		streets.add((Street) road);
		if (road instanceof CarStreet) {
			// Example: adding a Street and then a CarStreet gives manStreetIndices [0] and
			// carStreetIndices [1].
			carStreetIndices.add(roads.size() - 1);
		} else {
			manStreetIndices.add(streets.size() - 1);
		}
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		myActorsLoadTask = new SpriteTreeAssetsTask(getYoStage().getRenderer(), actorsPath, true);
		return myActorsLoadTask;
	}

	@Override
	protected void doAttach() {
		// The tree is taken once, and only from a successful load; a failed load leaves it null.
		if (myActorsSpriteTree == null && myActorsLoadTask != null && myActorsLoadTask.isSuccess()) {
			myActorsSpriteTree = myActorsLoadTask.getSpriteTree();
		}
		// Play is set before start, so the first timer respects a paused part.
		getMenController().setPlay(isPlay());
		getMenController().start();
	}

	@Override
	protected void doDetach() {
		if (myMenController != null) {
			myMenController.dispose();
			// Dropping the controller makes the next attach build a fresh one.
			myMenController = null;
		}
		// Detaching also disposes every actor.
		clear();
	}

	@Override
	protected void doDispose() {
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
	}

	@Override
	protected void doPlay(boolean play) {
		// The loop walks a copy, so the actor list may change during setPlay without breaking the
		// loop.
		for (LandscapeActor actor : new ArrayList<>(myActors)) {
			actor.setPlay(play);
		}
		if (myMenController != null) myMenController.setPlay(play);
	}

	public void addActor(LandscapeActor actor) {
		if (myActors.contains(actor)) return;
		myActors.add(actor);
		// A new actor takes the part's current play state.
		actor.setPlay(isPlay());
		getContentContainer().addChild(actor);
	}

	public void removeActor(LandscapeActor actor) {
		myActors.remove(actor);
		if (actor.parent != null) actor.parent.removeChild(actor);
	}

	public boolean isChild(LandscapeActor actor) {
		return myActors.contains(actor);
	}

	/**
	 * Takes every actor off the street and disposes it.
	 */
	public void clear() {
		while (!myActors.isEmpty()) {
			// Taking the last actor each time avoids shifting the list, and the loop ends when the
			// list is empty.
			LandscapeActor actor = myActors.get(myActors.size() - 1);
			removeActor(actor);
			actor.dispose();
		}
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public CreatureContext getCreatureContext() {
		// The context is made on first use and reused after that.
		if (myCreatureContext == null) myCreatureContext = new CreatureContext(this);
		return myCreatureContext;
	}

	public MenController getMenController() {
		if (myMenController == null) myMenController = new MenController(this);
		return myMenController;
	}
}
