/*
 * Builds creatures by type name for a creature context. Cats and dogs get their own bodies. Every
 * other name becomes a man, a boy or a Moroz, with a ManBody made from the armature factory of
 * that name, scaled to the landscape view and set to its "Profile" armature.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.moroz.Moroz;

/**
 * Makes the creatures of the town with their bodies: "cat", "dog", "boy", "moroz" and "claus"
 * (the two Santas), and men of any other skeleton name ("new_man" ...). A creature's armatures
 * come from the skeleton of its type.
 */
public class ClassicCreatureFactory {
	private final CreatureContext myContext;

	public ClassicCreatureFactory(CreatureContext context) {
		myContext = context;
	}

	public Man createMan(String skeletonName) {
		return (Man) create(myContext, skeletonName);
	}

	public static Creature create(CreatureContext context, String type) {
		float viewScale = context.landscapeView.getVectorScale();
		if ("cat".equals(type)) {
			// Cats and dogs return before the scaling step, so only men get a vectorScale here.
			Cat cat = new Cat(context);
			cat.setBody(new CatBody(cat, context.getArmatureFactory(type)));
			return cat;
		}
		if ("dog".equals(type)) {
			Dog dog = new Dog(context);
			dog.setBody(new DogBody(dog, context.getArmatureFactory(type)));
			return dog;
		}
		Man man;
		if ("boy".equals(type)) {
			man = new Boy(context);
		} else if ("moroz".equals(type) || "claus".equals(type)) {
			man = new Moroz(context);
		} else {
			// An unknown name still makes a plain Man, and that name is still used as the armature
			// factory key.
			man = new Man(context);
		}
		man.vectorScale = Man.SYMBOL_SCALE * viewScale;
		man.setBody(new ManBody(man, context.getArmatureFactory(type)));
		// Selecting the armature has to wait until setBody, because it goes through the body.
		man.getManBody().selectArmature("Profile");
		return man;
	}
}
