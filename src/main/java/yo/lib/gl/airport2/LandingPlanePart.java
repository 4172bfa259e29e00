/*
 * Runs one plane landing as a three-state machine. In "flyIn" the plane moves level toward the
 * near edge of the startX..endX zone while the landing sound fades in. In "landing" it descends at
 * a steady ySpeed with its nose up until it reaches groundY, where a tire squeal plays. In "taxi"
 * it rolls and brakes toward the far edge of the zone, fading the sound out, and calls finish()
 * once past it. Timing, pause handling and sound disposal follow the same startTime and doPlay
 * pattern as the takeoff part.
 */
package yo.lib.gl.airport2;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.gl.sprite.Sprite;
import rs.lib.sound.Sound;
import rs.lib.sound.SoundController;
import rs.lib.sound.SoundPool;
import rs.lib.sound.SoundManager;
import rs.lib.util.FloatFormat;

public class LandingPlanePart extends PlaneMotionPart {
	private String state = "flyIn";
	//левая граница зоны посадки
	public float startX = 0;
	//правая граница зоны посадки
	public float endX = 100;
	//координата y "строки земли", на которую садится самолет
	public float groundY = 0;
	//дистанция подлета до зоны посадки, на ней нарастает громкость
	private float slowdownDistance;
	//координата x, где самолет начал рулить по земле, используется для анимации
	private float taxiStartX = Float.NaN;
	//ширина земли, для расчета панорамы звука
	private float landWidth = 0;
	//звук посадки
	private Sound landingSound;
	
	public LandingPlanePart(PlanePart plane){
		super(plane);
		landWidth = plane.getLandscapeView().getLand().getWidth();
	}
	
	@Override
	protected void doStart(){
		startTime = System.currentTimeMillis();
		// The distance covered in 4 seconds at the start speed.
		slowdownDistance = Math.abs(getSprite().xSpeed) * 4000 / 1000;
		Sprite sprite = getSprite();
		// Moves the sprite back against its direction of travel by that distance.
		sprite.setWorldX(sprite.getWorldX() + (sprite.xSpeed > 0 ? -slowdownDistance : slowdownDistance));
		SoundManager soundManager = this.plane.getSoundManager();
		if(soundManager != null){
			landingSound = new Sound(soundManager, "yolib/landing_full");
			// The sound starts silent, and onTick sets the real volume.
			landingSound.setVolume(0.0f);
			landingSound.setPlay(isPlay());
			landingSound.setLooping(true);
		}
	}
	
	@Override
	protected void doFinish(){
		if(landingSound != null){
			landingSound.dispose();
			landingSound = null;
		}
	}
	
	@Override
	protected void doPlay(boolean value){
		super.doPlay(value);
		if(value){
			startTime = System.currentTimeMillis();
		}
		if(landingSound != null){
			landingSound.setPlay(value);
		}
	}
	
	
	@Override
	protected void onTick(Event event){
		float vectorScale = plane.getVectorScale();
		Sprite sprite = getSprite();
		long now = System.currentTimeMillis();
		float dt = (now - startTime) / DebugLog.timeScale;
		startTime = now;
		float dx = sprite.xSpeed * dt / 1000;
		sprite.setWorldX(sprite.getWorldX() + dx);

		float volume;
		float distance;
		float rotation = 0;

		if(state == "flyIn"){
			// Distance left to the near edge of the zone: startX when moving right, endX when
			// moving left. It turns negative once the plane is inside the zone.
			distance = sprite.xSpeed > 0 ? startX - getSprite().getWorldX() : getSprite().getWorldX() - endX;
			// Volume ramps from 0 to 1 over the last slowdownDistance. With slowdownDistance 800
			// and distance 200, volume is 0.75.
			volume = distance < slowdownDistance ? 1 - distance / slowdownDistance : 0;
			if(distance < 0){
				state = "landing";
			}
		}
		else if(state == "landing"){
			// There is no gravity here, so the descent rate stays at ySpeed.
			float dy = sprite.ySpeed * dt / 1000;
			sprite.setWorldY(sprite.getWorldY() + dy);
			volume = 1;
			// The nose-up pitch goes from 2 to 10 degrees as the height above groundY rises from 0
			// to 400·vectorScale. A slow descent forces it to 0.
			rotation = FloatFormat.mapRange(groundY - sprite.getWorldY(), 0, 400 * vectorScale, 2, 10);
			if(sprite.ySpeed < 20 * vectorScale){
				rotation = 0;
			}
			// Touchdown needs the plane to be moving downward in y and at or below groundY.
			// Clamping y keeps the plane from sinking, and the state change means the squeal plays
			// only once.
			if(sprite.ySpeed > 0 && sprite.getWorldY() >= groundY){
				sprite.setWorldY(groundY);
				state = "taxi";
				playTireSqueal();
			}
		}
		else if(state == "taxi"){
			// Distance left to the far edge of the zone.
			distance = sprite.xSpeed > 0 ? endX - getSprite().getWorldX() : getSprite().getWorldX() - startX;
			float taxiSlowdownDistance = 200 * vectorScale;
			// Volume falls linearly over the last 200·vectorScale. With vectorScale 1 and distance
			// 50, volume is 0.25.
			volume = distance < taxiSlowdownDistance ? distance / taxiSlowdownDistance : 1;
			if(distance < 0){
				finish();
				return;
			}
			// The first taxi tick records where rolling began. The 2-degree pitch then eases to 0
			// over the next taxiSlowdownDistance.
			if(Float.isNaN(taxiStartX)){
				taxiStartX = sprite.getWorldX();
				rotation = 2;
			}
			else {
				rotation = FloatFormat.mapRange(Math.abs(sprite.getWorldX() - taxiStartX), 0, taxiSlowdownDistance, 2, 0);
			}
			//мягко тормозим, пока скорость выше предельной
			if(Math.abs(sprite.xSpeed) > 150 * vectorScale){
				// Speed is cut by 0.9% on each tick, not per unit of time.
				sprite.xSpeed *= 0.991f;
			}
		}
		else {
			rotation = 0;
			volume = 1;
		}
		// The rotation is mirrored for rightward travel and converted to radians below.
		if(dx > 0){
			rotation = -rotation;
		}
		sprite.setRotation((float)(rotation * Math.PI / 180));
		
		if(landingSound != null){
			float pan = sprite.getWorldX() / landWidth * 2 - 1;
			// The landing sound is capped at 0.12 of the computed volume.
			volume *= 0.12;
			landingSound.setPan(pan);
			landingSound.setVolume((float)volume);
		}
	}

	private void playTireSqueal(){
		SoundController sc = plane.getContainer().getSoundController();
		if(sc != null){
			SoundPool.Item effect = sc.createEffect("yolib/tire_screech_1");
			effect.volume = 0.2f;
			effect.play();
		}
	}
}
