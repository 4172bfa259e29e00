/*
 * Creates a man whose canBeBig flag is off from construction on.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A boy: a small man who does not grow big.
 */
public class Boy extends Man {
	public Boy(CreatureContext context) {
		super(context);
		canBeBig = false;
	}
}
