/*
 * Base for parts whose content depends on the season. A full or day change of the stage model
 * calls doPossibleSeasonChange(), a hook that subclasses override to compare resolveSeasonId()
 * with mySeasonId and load new content.
 */
package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A part whose content depends on the season of the stage's day. mySeasonId is the season of the
 * content shown; a full or day change of the stage model may change the season, and subclasses
 * then load the content of the new one in doPossibleSeasonChange().
 */
public class SeasonBook extends LandscapePart {
	/**
	 * The assets folder of the seasons' content; null means the landscape's own folder.
	 */
	public String assetsDir = null;
	protected String mySeasonId = null;

	public SeasonBook(String name) {
		super(name);
	}

	public SeasonBook(String name, String path) {
		super(name, path);
	}

	/**
	 * The book's dob is a layer of its own; its content container is the season's content, so the
	 * children are attached only once a season is shown (see setContentContainer()).
	 */
	@Override
	protected void doAttachDob() {
		super.doAttachDob();
		// A null content container means no season's content is shown yet.
		myContentContainer = null;
	}

	protected String resolveSeasonId() {
		return stageModel.getDay().getSeasonId();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			doPossibleSeasonChange();
		}
	}

	/**
	 * Empty here, so a plain SeasonBook never changes its content.
	 */
	protected void doPossibleSeasonChange() {
	}
}
