/*
 * Builds a plane's display object from the Airport's plane sprite tree, wraps it in a Sprite and
 * drives it from the stage ticker. On each tick it blinks the top light and advances the sprite
 * and the optional animation Script. The top, tail, cabin and wing lights show only when the stage
 * light is dark for humans, and they are tinted with the stage's "light" color transform at
 * distance 200. This tinting reruns on light or full stage changes and when the sprite flips.
 * LandingPlanePart reaches the Airport through getContainer.
 */
package yo.lib.gl.airport2;

import rs.lib.util3.DebugFlags;
import rs.lib.DebugLog;
import rs.lib.script.Script;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.sprite.Sprite;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.texture.TexturedShape;
import rs.lib.gl.TextureUtil;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PlanePart extends LandscapePart{
	
	/**
	 * Redraws the lights when the sprite flips, so the wing light color follows the plane's
	 * direction.
	 */
	private EventListener<Event> updateListener = new EventListener<Event>(){
		@Override
		public void onEvent(Event e){
			onRedraw(e);
		}
	};
	
	private EventListener tickListener = new EventListener(){
		@Override
		public void onEvent(Object e) {
			tick((Event)e);
		}

		public void tick(Event e){
			float dt = stageModel.ticker.delta;
			if(!DebugFlags.blinkDisabled){
				DisplayObjectContainer container = (DisplayObjectContainer)sprite.getContent();
				DisplayObject topLight = container.getChildByName("topLight_mc");
				long ms = System.currentTimeMillis();
				// The top light is visible for the first 50 ms of each scaled second, for example
				// 12030 → 30 is visible. This is set on every tick whatever isNight is.
				double scaledMs = (double)ms / DebugLog.timeScale;
				topLight.setVisible(scaledMs % 1000 < 50);
			}
			// The ticker's float delta is cut down to a long for the sprite.
			sprite.tick((long)dt);
			if(animation != null) animation.tick(dt);
		}};
	private Sprite sprite;
	private Script animation;
	private String symbolId;
	
	public PlanePart(String symbolId){
		this.symbolId = symbolId;
	}
	
	@Override
	protected void doAttach(){
		stageModel.ticker.onTick.add(tickListener);
	}
	
	@Override
	protected void doDetach(){
		// Detaching removes the ticker listener that doAttach added, and it cancels any running
		// animation.
		stageModel.ticker.onTick.remove(tickListener);
		if(animation != null){
			animation.cancel();
			animation = null;
		}
	}
	
	@Override
	protected void doAttachDob(){
		// The parent's parent must be the Airport, and its atlas must be loaded first or this
		// throws.
		Airport airport = (Airport)this.myParent.getParent();
		SpriteTree atlas = airport.getPlaneAtlas();
		if(atlas == null){
			throw new RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
		}
		DisplayObject dob = atlas.buildDob(symbolId);
		if(dob == null){
			DebugLog.logSevere("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId);
			// On failure sprite and myDob stay null. doDetachDob and onRedrawLights check for
			// null.
			return;
		}

		sprite = new Sprite(dob);
		sprite.data = this;

		DisplayObjectContainer container = (DisplayObjectContainer)dob;
		DisplayObject topLight = container.getChildByName("topLight_mc");
		// This initial toggle is overridden by the onRedraw call below, which sets visibility from
		// isNight.
		topLight.setVisible(!topLight.isVisible());
		
		myDob = sprite;

		TexturedShape body = (TexturedShape)container.getChildByName("body_mc");
		// The sprite width comes from body_mc alone, not from the light children.
		sprite.setWidth(body.getWidth());
		myParent.getContentContainer().addChild(sprite);
		
		sprite.onFlipX.add(updateListener);
		onRedraw(null);
	}
	
	@Override
	protected void doDetachDob(){
		if(myDob == null) return;
		myDob.parent.removeChild(myDob);
	}
	
	@Override
	protected void doPlay(boolean value){
		if(animation != null) animation.setPlay(value);
	}
	
	private void onRedraw(Event event){
		onRedrawLights();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta){
		if(delta.all || delta.light){
			onRedrawLights();
		}
	}
	
	private void onRedrawLights(){
		if(sprite == null){
			return;
		}
		DisplayObjectContainer container = (DisplayObjectContainer)sprite.getContent();
		DisplayObject body = container.getChildByName("body_mc");
		DisplayObject topLight = container.getChildByName("topLight_mc");
		DisplayObject tailSpot = container.getChildByName("tailSpot_mc");
		DisplayObject cabinLight = container.getChildByName("cabinLight_mc");
		DisplayObject closeWingLight = container.getChildByName("closeWingLight_mc");
		
		boolean isNight = stageModel.light.isDarkForHuman();

		// 200 is the distance passed to both the body tint and the "light" transform written into
		// target.
		float offset = 200;
		setDistanceColorTransform(body, offset);
		float[] target = ColorTransform.instance.createIdentity();
		stageModel.findColorTransform(target, offset, "light");

		if(topLight != null){
			topLight.setVisible(isNight);
			if(isNight){
				TextureUtil.applyColorTransform(topLight, target);
			}
		}
		if(tailSpot != null){
			tailSpot.setVisible(isNight);
			DisplayObjectContainer tailSpotContainer = (DisplayObjectContainer)tailSpot;
			DisplayObject light = tailSpotContainer.getChildByName("light_mc");
			DisplayObject mask = tailSpotContainer.getChildByName("mask_mc");
			// Only the tail spot container follows night. Its light and mask children are always
			// hidden.
			light.setVisible(false);
			mask.setVisible(false);
		}
		if(cabinLight != null){
			cabinLight.setVisible(isNight);
			if(isNight){
				setDistanceColorTransform(cabinLight, offset, "light");
			}
		}
		closeWingLight.setVisible(isNight);
		{
			// The wing light is green when the sprite is not flipped and red when it is,
			// concatenated with the night light transform.
			int color = !getSprite().isFlipX() ? 0xff00 : 0xff0000;
			float[] ct = ColorTransform.instance.createIdentity();
			ColorTransform.instance.setRgb(ct, color);
			ColorTransform.concat(ct, target);
			TextureUtil.applyColorTransform(closeWingLight, ct);
		}
	}
	
	/**
	 * The previous animation is cancelled before the new one takes over. The argument must be
	 * non-null, and it inherits the current play state before it starts.
	 */
	public void setAnimation(Script animation){
		if(this.animation != null){
			this.animation.cancel();
		}
		this.animation = animation;
		animation.setPlay(isPlay());
		animation.start();
	}
	
	public Sprite getSprite(){
		return sprite;
	}
	
	public boolean isBoing(){
		return Utils.areEqual(symbolId, "Boing1");
	}
	
	public Airport getContainer(){
		return (Airport)myParent.getParent();
	}
}
