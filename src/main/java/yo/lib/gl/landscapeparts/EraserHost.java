/*
 * Picks a colour scheme name from the current day's season id. Only SEASON_WINTER gives "snow";
 * every other id gives "ground", because equals is called on the constant.
 */
package yo.lib.gl.landscapeparts;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.climate.SeasonMap;

/**
 * The colour scheme the scene's ground-standing art takes from the stage: "snow" in winter,
 * "ground" in the other seasons.
 */
public class EraserHost {
	public static String getColorScheme(YoStageModel stageModel) {
		return SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId()) ? "snow" : "ground";
	}
}
