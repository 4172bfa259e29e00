/*
 * Runs one jet takeoff across the land. doStart places the sprite takeoffDistance beyond the edge
 * it enters from and starts a looping engine sound. onTick moves the sprite by the time elapsed
 * since startTime, which doStart and doPlay reset so a pause adds no jump. The jet gains speed
 * inside the startX..endX band, switches from "running" to "flying" once past liftDistance, then
 * climbs and pitches up until it is takeoffDistance past the far edge, where finish() runs and
 * doFinish disposes the sound.
 */
package yo.lib.gl.airport2;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.gl.sprite.Sprite;
import rs.lib.sound.Sound;
import rs.lib.sound.SoundManager;
import rs.lib.util.FloatFormat;
import rs.lib.util.RandomUtil;

public class JetTakeoffPart  extends PlaneMotionPart {
	//дистанция от центра, на которой самолет поднимает нос
	private float liftDistance;
	//расстояние за краем видимости, на котором самолет появляется и пропадает
	private float takeoffDistance;
	//состояние самолета: "running" и "flying"
	private String state = "running";
	//x координата начала зоны разгона
	public float startX = 0;
	//x координата конца зоны разгона
	public float endX = 100;
	public float takeoffX = 100;
	//звук работающих двигателей
	private Sound engineSound;
	//ширина земли, для расчета панорамы звука
	private float landWidth;
	
	public JetTakeoffPart(PlanePart plane){
		super(plane);
		landWidth = plane.getLandscapeView().getLand().getWidth();
		// NaN means unset, so doStart draws a random value unless setLiftDistance was called
		// before it.
		liftDistance = Float.NaN;
	}
	
	@Override
	protected void doStart(){
		startTime = System.currentTimeMillis();
		if(Float.isNaN(liftDistance)){
			// Distance is signed along the direction of travel, so a negative value lifts the nose
			// before the land's center.
			liftDistance = RandomUtil.range(-400, 100);
		}
		// The distance covered in 3 seconds at the start speed, for example xSpeed 200 gives 600.
		takeoffDistance = Math.abs(getSprite().xSpeed) * 3000 / 1000;
		getSprite().setWorldX(getSprite().xSpeed > 0 ? -takeoffDistance : landWidth + takeoffDistance);
		SoundManager soundManager = this.plane.getSoundManager();
		if(soundManager != null){
			engineSound = new Sound(soundManager, "yolib/jet1_loop.ogg");
			engineSound.repeat = 1;
			engineSound.setPlay(isPlay());
			engineSound.setLooping(true);
		}
	}
	
	@Override
	protected void doFinish(){
		if(engineSound != null){
			engineSound.dispose();
			engineSound = null;
		}
	}
	
	@Override
	protected void doPlay(boolean value){
		super.doPlay(value);
		if(value){
			// Restarting the clock on resume keeps the paused time out of the next dt.
			startTime = System.currentTimeMillis();
		}
		if(engineSound != null){
			engineSound.setPlay(value);
		}
	}

	@Override
	protected void onTick(Event event){
		float vectorScale = plane.getVectorScale();
		Sprite sprite = getSprite();
		long now = System.currentTimeMillis();
		float dt = (now - startTime) / DebugLog.timeScale;
		startTime = now;
		// xSpeed is in units per second and dt is in milliseconds.
		float dx = sprite.xSpeed * dt / 1000;
		float x = sprite.getWorldX() + dx;
		sprite.setWorldX(x);
		float distance = sprite.getWorldX() - landWidth / 2;
		// Makes distance positive past the center for either direction. With landWidth 1000 and
		// the jet moving left at x 300, 300 - 500 = -200 becomes 200.
		if(dx < 0) distance = -distance;
		float moveDist = Math.abs(distance);
		float halfLandWidth = (float)landWidth / 2;
		//фаза 1 - самолет движется по взлетной полосе, медленно ускоряясь
		//проверим не взлетел ли самолет (тогда стадия движения "flying")
		
		boolean active = (x > startX && x < endX);
		if(active){
			// Acceleration is 45.9375 units/s² scaled by vectorScale, applied only inside the band
			// and in the direction of travel.
			float acceleration = 45.9375f * dt / 1000 * vectorScale;
			if (dx < 0) acceleration = -acceleration;
			sprite.xSpeed += acceleration;
		}
		float volume;
		if(state == "running"){
			// This switch is one-way, and the climb starts on the next tick.
			if (distance > liftDistance){
				state = "flying";
			}
		}

		//фаза 2 - самолет набирает высоту
		else if(state == "flying"){
			if(distance > halfLandWidth + takeoffDistance){
				finish();
				// Returning stops the code from touching the sprite or the sound after finish.
				return;
			}
			// Uses ySpeed from before this tick's change, which then drops by 300·vectorScale per
			// second.
			float dy = sprite.ySpeed * dt / 1000 * 0.7f * vectorScale;
			float y = sprite.getWorldY() + dy;
			float acceleration = -300 * dt / 1000 * vectorScale;
			sprite.ySpeed += acceleration;
			sprite.setWorldY(y);
			float rotation = FloatFormat.mapRange(distance - liftDistance, -5 * vectorScale, 850 * vectorScale, 0, 5.25f);
			// The rotation is flipped for rightward travel, so the nose rises either way, and the
			// degrees are converted to radians below.
			if (dx > 0) rotation = -rotation;
			sprite.setRotation((float)(rotation * Math.PI / 180));
		}
		
		//управление звуком турбин
		if(engineSound != null){
			// Pan goes from -1 at x 0 through 0 at the center to 1 at landWidth.
			float pan = sprite.getWorldX() / landWidth * 2 - 1;
			volume = 0.8f;
			if(moveDist > halfLandWidth){
				// Volume fades from 0.8 at the land edge to 0 at takeoffDistance beyond it.
				// Halfway out it is 0.4.
				volume *= 1 - (moveDist - halfLandWidth) / takeoffDistance;
			}
			engineSound.setPan(pan);
			engineSound.setVolume((float)volume);
		}
	}
	
	public void setLiftDistance(float value){
		liftDistance = value;
	}
}
