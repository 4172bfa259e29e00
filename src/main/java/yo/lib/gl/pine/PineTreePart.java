/*
 * Animates a pine swaying in the wind. On attach, each child container except trunk_mc gets a
 * TreeWindSway, and a timer's tick calls update on each swayer. applyWind runs the timer only
 * while playing, attached and under nonzero wind. Stage model changes go to every swayer and
 * re-check the wind on weather changes; detach stops the timer and drops the swayers.
 */
package yo.lib.gl.pine;

import java.util.ArrayList;

import rs.lib.core.time.Timer;
import rs.lib.DebugLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PineTreePart extends LandscapePart {
	private ArrayList<TreeWindSway> swayers;
	/**
	 * Runs only while the timer runs, which applyWind allows only when swayers is not null.
	 */
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			Event e = (Event)event;
			onTick(e);
		}
		
		public void onTick(Event e) {
			for (int i = 0; i < swayers.size(); i++) {
				TreeWindSway swayer = swayers.get(i);
				swayer.update();
			}
		}
	};
	
	/**
	 * About 33 ms per tick, roughly 30 per second at time scale 1; a larger time scale lengthens
	 * the period.
	 */
	private Timer ticker = new Timer((long)(33.333332f * DebugLog.timeScale));

	public PineTreePart() {
		
		super("pine_mc");
		ticker.getEventDispatcher().add(tickListener);
		// The trunk is a static part; doAttach skips trunk_mc so it gets no swayer.
		add(new StaticObjectPart("trunk_mc", 400));
	}
	
	@Override
	protected void doDispose() {
		ticker.getEventDispatcher().remove(tickListener);
		ticker.stop();
		ticker = null;
	}
	
	@Override
	protected void doAttach() {
		// Without a display object no swayers are built, so applyWind keeps the timer stopped.
		if (this.getDob() == null) return;
		swayers = new ArrayList<TreeWindSway>();
		
		ArrayList<DisplayObjectContainer> children = new ArrayList<DisplayObjectContainer>();
		int n = this.getContentContainer().getChildren().size();
		for(int i = 0; i < n; i++) {
			DisplayObjectContainer locOb = (DisplayObjectContainer)(this.getContentContainer().getChildAt(i));
			if (locOb == null || Utils.areEqual(locOb.name,"trunk_mc")) continue;
			children.add(locOb);
			
		}
		n = children.size();
		for(int i = 0; i < n; i++) {
			DisplayObjectContainer locOb = (DisplayObjectContainer)(children.get(i));
			TreeWindSway swayer = new TreeWindSway(this.stageModel, locOb, this.getVectorScale());
			swayers.add(swayer);
		}
		
		// Starts the timer now if play and wind already allow it.
		this.refresh();
	}
	
	@Override
	protected void doDetach() {
		ticker.stop();
		// Detach can happen without swayers built, when doAttach returned early.
		if (swayers == null) return;
		for(int i = 0; i < swayers.size(); i++) {
			swayers.get(i).releaseBranches();
		}
		swayers = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (swayers == null) return;
		for(int i = 0; i < swayers.size(); i++) {
			swayers.get(i).onStageModelChange(delta);
		}
		
		// Only full or weather changes can change the wind, so only they re-check the timer.
		if (delta.all || delta.weather)
			this.refresh();
	}
	
	@Override
	protected void doPlay(boolean isOn) {
		this.applyWind();
	}

	private void refresh() {
		applyWind();		
	}
	
	// The ticker only runs while playing and while there is wind to animate.
	private void applyWind() {
		float windSpeed2d = this.stageModel.getWindSpeed2d();
		boolean ticking = this.isPlay() && swayers != null && windSpeed2d != 0;
		this.ticker.setRunning(ticking);
	}

}
