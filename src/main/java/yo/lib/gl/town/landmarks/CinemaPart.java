/*
 * Shows a cinema building whose poster and marquee title change once a week. On attach it picks
 * one PosterInfo from the fixed list. It hands that entry to a MarqueeTitle, which writes the
 * title into the "marquee" child, and builds the matching poster symbol into the
 * "posterFrame_container" child. Light updates then tint the marquee and the poster with the day
 * or night color transform.
 */
package yo.lib.gl.town.landmarks;

import rs.lib.DebugLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.DateUtil;
import rs.lib.util3.DebugFlags;
import yo.lib.gl.town.house.SimpleHousePart;

public class CinemaPart extends SimpleHousePart  {
	/**
	 * Two entries share a title but use different symbols, so that title comes up twice in each
	 * pass through the list.
	 */
	private static final PosterInfo[] POSTERS = {
		new PosterInfo("American Sniper", "PosterAmericanSniper"),
		new PosterInfo("Avatar", "PosterAvatar"),
		new PosterInfo("Star Wars", "PosterStarWars"),
		new PosterInfo("85 Minutes", "Poster85Minutes"),
		new PosterInfo("Anchorman", "PosterAnchorman"),
		new PosterInfo("Pulp Fiction", "PosterPulpFiction"),
		new PosterInfo("Legend", "PosterLegend"),
		new PosterInfo("Casablanca", "PosterCasablanca"),
		new PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
		new PosterInfo("Terminator", "PosterTerminator"),
		new PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
		new PosterInfo("Rocky", "PosterRocky"),
		new PosterInfo("Forrest Gump", "PosterForrestGump"),
		new PosterInfo("Jaws", "PosterJaws")
	};
	private MarqueeTitle marquee = new MarqueeTitle(this);
	private DisplayObject poster;
	private static int DEFAULT_POSTER_INDEX = 7;

	public CinemaPart(String id, float distance) {
		super(id, distance);
	}

	@Override
	protected void doAttach () {
		// Whole weeks since the epoch are wrapped over the 14 posters: day 100 gives 100 / 7 = 14,
		// and 14 % 14 = 0, the first entry.
		int i = (int)(DateUtil.daysSinceEpoch(stageModel.moment.getLocalDayStart()) / 7 % POSTERS.length);
		// Debug and test runs use a fixed index, so the poster shown does not depend on the date.
		if (DebugFlags.debugMode || DebugFlags.testMode) {
			i = DEFAULT_POSTER_INDEX;
		}
		PosterInfo pi = POSTERS[i];
		
		DisplayObjectContainer marqueeContainer = (DisplayObjectContainer)getContentContainer().getChildByName("marquee");
		marquee.setupTitle(marqueeContainer, pi);
		
		DisplayObjectContainer posterFrameC = (DisplayObjectContainer)getContentContainer().getChildByName("posterFrame_container");
		poster = buildDobForKey(pi.symbol);
		if (poster == null) {
			DebugLog.logSevere("myPoster is null, symbol=" + pi.symbol);
			return;
		}
		posterFrameC.addChild(poster);
		
		super.doAttach();
	}
	
	@Override
	protected void doUpdateLight (float[] dayColorTransform, float[] nightColorTransform, boolean night) {
		marquee.updateLight(dayColorTransform, nightColorTransform, night);
		poster.setColorTransform(night ? nightColorTransform : dayColorTransform);
	}
	
}
