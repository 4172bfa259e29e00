/*
 * Drives one yacht along a single sea channel. On attach it builds the yacht shape, puts it into
 * the sea part's channel container, projects it with the sea part's parallax and hooks the stage
 * ticker. The spawner then calls startSail or respawn, which picks a random depth inside the
 * channel, sets wind and distance colour, and starts an ActorMoveScript that the tick listener
 * advances by the ticker delta. When the script finishes on its own, the spawner is told so it can
 * dispose and replace the yacht.
 */
package yo.lib.gl.sea;

import rs.lib.script.Script;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.ActorMoveScript;
import rs.lib.texture.TexturedShape;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class YachtPart extends LandscapePart {

	private Yacht yachtDob;
	private ActorMoveScript sailAnimation;
	
	private EventListener tickListener = new EventListener() {
		public void onEvent (Object sender) {
			onTick((Event)sender);	
		}
		
		public void onTick(Event e) {
			float deltaSeconds = stageModel.ticker.delta;
			sailAnimation.tick(deltaSeconds);		
		}
	};
	
	private Script.Callback finishListener = new Script.Callback() {
		
		@Override
		public void onEvent(Script e) {
			// Detach cancels the script, and that case must not reach the spawner, which would
			// otherwise dispose and replace a yacht that is already going away.
			if (sailAnimation.isCancelled()) return; // disposing
			((YachtSpawnerPart)myParent).onYachtFinished(YachtPart.this);
		}
	};

	
	private int channelIndex;

	public YachtPart(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	@Override
	protected void doAttachDob() {
		
		// Needs the parent to be a YachtSpawnerPart whose parent sea part is attached, since
		// channel containers only exist then.
		YachtSpawnerPart spawner = (YachtSpawnerPart)myParent;
		DisplayObjectContainer channelContainer = spawner.getSeaPart().getChannels()[channelIndex];

		TexturedShape t = (TexturedShape)buildDobForKey("Yaht");
		// Leaving myDob null tells the spawner's addYacht to drop this part.
		if (t == null) return;
		
		yachtDob = new Yacht(t);
		channelContainer.addChild(yachtDob);
		
		float d = 4;
		// With d = 4 this is twice the vector scale.
		float scale = getVectorScale() * d/2;
		yachtDob.setScale(scale);
		yachtDob.setProjector(spawner.getSeaPart().getParallax());
		
		myDob = myCreatedDob = yachtDob;
		
		stageModel.ticker.onTick.add(tickListener);
	}

	@Override
	protected void doDetach () {
		
		stageModel.ticker.onTick.remove(tickListener);
		
		if (sailAnimation != null) {
			sailAnimation.cancel();
			sailAnimation = null;
		}
	}

	@Override
	protected void doPlay (boolean value) {
		if (sailAnimation != null) sailAnimation.setPlay(value);
	}


	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Weather changes both wind and colour; a light-only change just recolours.
		if (delta.all || delta.weather) {
			refresh();
		} else if (delta.light) {
			updateColor();	
		}
	}
		
	public void respawn () {
		startSail(false);
	}
	
	public void startSail (boolean startPositionMiddle) {
		float vectorScale = getVectorScale();
		ForecastWidget wa = SeaLandscapePart.steepChannels[channelIndex];
		
		// Depth is drawn uniformly from the channel's minZ to maxZ range.
		float channelZ = RandomUtil.range(wa.minZ, wa.maxZ);
		yachtDob.setWorldZ(channelZ);
		yachtDob.reflectZ();
		
		// Wind is applied before xSpeed is read below to pick the starting edge.
		updateWind();
		updateColor();

		float screenX = 0;
		// Initial spawns start anywhere along the channel so the sea is populated at once;
		// respawns enter from an edge.
		if (startPositionMiddle) {
			screenX = RandomUtil.range(wa.startX, wa.endX);
		} else {
			float xSpeed = yachtDob.xSpeed;
			// A positive xSpeed starts at startX, otherwise at endX, so the yacht always enters
			// from the side it moves away from.
			screenX = (xSpeed > 0) ? wa.startX : wa.endX;
		}
		
		yachtDob.setScreenX(screenX * vectorScale);
		yachtDob.setWorldY(SeaLandscapePart.yachtY * vectorScale);

		sailAnimation = new ActorMoveScript(yachtDob);
		sailAnimation.startX = wa.startX * vectorScale;
		sailAnimation.endX = wa.endX * vectorScale;
		sailAnimation.onFinishCallback = finishListener;
		sailAnimation.setPlay(isPlay());
		sailAnimation.start();
	}
	
	private void refresh () {
		updateWind();
		updateColor();
	}

	private void updateWind () {
		float scale = getVectorScale();
		YachtSpawnerPart ysp = (YachtSpawnerPart)myParent;
		float windFactor = ysp.getWindFactor();
		yachtDob.setWindFactor(windFactor * scale);
	}

	private void updateColor () {
		// Colour depends on the yacht's world Z, so it is re-applied after every depth change.
		setDistanceColorTransform(getDob(), yachtDob.getWorldZ(), "snow");
	}

}
