/*
 * Spawns walking men for a StreetLife through the base spawn loop. A spawn is allowed while man
 * streets exist and fewer than six men are on them; start spawns two at once, and the wait between
 * spawns is 3000 to 15000. Each man comes from the shared ClassicCreatureFactory, is randomised,
 * placed on a random man street and given a StreetWalkScript. The same factory seats men at cafe
 * chairs, and the controller also keeps a MorozClausController for the gift bringers.
 */
package yo.lib.gl.town.street;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;

/**
 * Sends men (now and then a boy) along the man streets of the street life, at most MAX_MEN at
 * once. A man enters at the street's edge and walks to its other end; when saturating, men appear
 * anywhere along the street.
 */
public class MenController extends AbstractStreetSpawnController {
	private static final int MAX_MEN = 6;
	private static final FloatRange DELAY_RANGE = new FloatRange(3000, 15000);
	private final ClassicCreatureFactory myFactory;
	private final MorozClausController myMorozClausController;

	public MenController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
		myFactory = new ClassicCreatureFactory(host.getCreatureContext());
		myMorozClausController = new MorozClausController(this);
	}

	public ClassicCreatureFactory getFactory() {
		return myFactory;
	}

	public MorozClausController getMorozClausController() {
		return myMorozClausController;
	}

	public StreetLife getHost() {
		return myHost;
	}

	@Override
	protected boolean doCanSpawn() {
		// An empty index list also stops doSpawn from picking a street out of nothing.
		return !myHost.manStreetIndices.isEmpty() && countMen() < MAX_MEN;
	}

	@Override
	protected int doProvideSaturateCount() {
		return 2;
	}

	@Override
	protected void doSpawn(boolean force) {
		int i = myHost.manStreetIndices.get(RandomUtil.randomInt(0, myHost.manStreetIndices.size() - 1));
		Street street = myHost.streets.get(i);
		// About one man in ten is a boy.
		Man man = myFactory.createMan(Math.random() < 0.1 ? "boy" : "new_man");
		man.randomise();
		StreetLocation location = new StreetLocation();
		location.road = street;
		location.direction = Math.random() < 0.5 ? 1 : 2;
		// Depth is random within the street's z span.
		location.z = RandomUtil.range(street.z1, street.z2);
		if (force) {
			location.x = RandomUtil.range(street.x1, street.x2);
		} else {
			// A walker enters at the end opposite his direction: direction 2 starts at x1 and
			// direction 1 starts at x2.
			location.x = location.direction == 2 ? street.x1 : street.x2;
		}
		man.selectStreetLocation(location);
		man.runScript(new StreetWalkScript(man, street));
	}

	/**
	 * The man sits at the chair and stays.
	 */
	public void spawnManInChair(CafeChairLocation chair) {
		Man man = myFactory.createMan("new_man");
		man.randomise();
		man.selectStreetLocation(chair);
		man.getManBody().selectArmature(ManBody.SIT_ARMATURE);
		chair.man = man;
	}

	private int countMen() {
		int count = 0;
		for (int i : myHost.manStreetIndices) {
			for (LandscapeActor actor : myHost.streets.get(i).getActors()) {
				// Boys count toward the cap too, since Boy extends Man.
				if (actor instanceof Man) count++;
			}
		}
		return count;
	}
}
