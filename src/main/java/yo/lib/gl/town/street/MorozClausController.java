/*
 * Creates a randomised Moroz for the men controller's street life. Both "moroz" and "claus" make a
 * Moroz in ClassicCreatureFactory, so the cast holds.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.moroz.Moroz;

/**
 * Makes the New Year's gift bringers of the men controller's street life: 0 is Ded Moroz, any
 * other index Santa Claus.
 */
public class MorozClausController {
	private final MenController myMenController;

	public MorozClausController(MenController menController) {
		myMenController = menController;
	}

	public Moroz createMan(int index) {
		Moroz moroz = (Moroz) ClassicCreatureFactory.create(myMenController.getHost().getCreatureContext(), index == 0 ? "moroz" : "claus");
		moroz.randomise();
		return moroz;
	}
}
