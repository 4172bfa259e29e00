/*
 * Base for scripts a man runs: it keeps him both as a Man and as a Creature, so subclasses need no
 * cast.
 */
package yo.lib.gl.town.man;

import rs.lib.script.Script;

import yo.lib.gl.town.creature.Creature;

/**
 * A script that a man plays: myMan and myCreature are the same man.
 */
public class ManScript extends Script {
	protected final Man myMan;
	protected final Creature myCreature;

	public ManScript(Man man) {
		myMan = man;
		myCreature = man;
	}

	public Man getMan() {
		return myMan;
	}
}
