/*
 * Shared by the creatures of one street life. It holds the landscape view and creates one armature
 * factory per skeleton name on first request, so every creature of that skeleton reuses the same
 * factory.
 */
package yo.lib.gl.town.creature;

import java.util.HashMap;

import dragonBones.ArmatureFactory;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;

/**
 * What the creatures of a street life are made with: its view, and the armature factories of
 * their skeletons, whose armatures are the symbols skeletonName + "." + armature name of the
 * street life's actors sprite tree.
 */
public class CreatureContext {
	public final StreetLife streetLife;
	public final LandscapeView landscapeView;
	private final HashMap<String, ArmatureFactory> myArmatureFactories = new HashMap<>();

	public CreatureContext(StreetLife streetLife) {
		this.streetLife = streetLife;
		landscapeView = streetLife.getLandscapeView();
	}

	public ArmatureFactory getArmatureFactory(String skeletonName) {
		ArmatureFactory factory = myArmatureFactories.get(skeletonName);
		if (factory == null) {
			// The factory looks up symbols under the prefix skeletonName plus a dot in the actors
			// sprite tree; for example skeleton man with armature Profile finds man.Profile.
			factory = new ArmatureFactory(streetLife.getActorsSpriteTree(), skeletonName + ".");
			myArmatureFactories.put(skeletonName, factory);
		}
		return factory;
	}
}
