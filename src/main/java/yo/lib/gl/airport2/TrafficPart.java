/*
 * Keeps road traffic moving across the land. On attach it spawns one or two vehicles at random x
 * positions, and after that the Timer spawns a vehicle at a land edge each time it fires and
 * rearms with a new random 10–20 s delay. Pausing stops the timer and resuming rearms it.
 * Detaching stops it, unsubscribes and removes all child parts. Each vehicle gets a random speed
 * of 20–70 times vectorScale and has equal odds of going either way, flipped when it moves left.
 * The light handlers do nothing.
 */
package yo.lib.gl.airport2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.gl.sprite.Sprite;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class TrafficPart extends LandscapePart {
	private EventListener<Event> tickListener;
	private Timer timer;
	public TrafficPart(String id, String type){
		super(id, type);
		tickListener = new EventListener<Event>(){

			@Override
			public void onEvent(Event e) {
				TrafficPart.this.onTick(e);
			}};
		// The 1000 delay is replaced by restartTimer before the first start.
		timer = new Timer(1000, 1);
	}
	
	//region LandscapePart
	@Override
	protected void doAttach() {
		spawnInitialVehicles();
		restartTimer();
		timer.getEventDispatcher().add(tickListener);
	}

	@Override
	protected void doDetach() {
		timer.stop();
		timer.getEventDispatcher().remove(tickListener);
		this.removeAll();
	}

	@Override
	protected void doPlay(boolean value) {
		if(!value){
			timer.stop();
			return;
		}
		restartTimer();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all){
			refreshAll();
			return;
		}
		if(delta.light){
			onLightChanged();
		}
	}
	//endregion
	
	//region private
	private void refreshAll(){
		onLightChanged();
	}
	
	private void onTick(Event e){
		if(!this.myIsAttached){
			throw new RuntimeException("CarsPart is not attached");
		}
		spawnEdgeVehicle();
		restartTimer();
	}
	
	private void onLightChanged(){
		
	}
	
	private void spawnInitialVehicles(){
		// floor(random·2) + 1 gives 1 or 2.
		float value = (float)(Math.floor(Math.random() * 2) + 1);
		int count = (int)value;
		for (int i = 0; i < count; i++) {
			spawnVehicle();
		}
	}

	private TrafficVehicle spawnVehicle(){
		float vectorScale = getVectorScale();
		TrafficVehicle vehicle = new TrafficVehicle();
		// The vehicle is added before its sprite is read. If it has no sprite, it is removed and
		// null is returned.
		add(vehicle);
		Sprite sprite = vehicle.getSprite();
		if(sprite == null){
			remove(vehicle);
			return null;
		}
		sprite.xSpeed = randomSpeed() * vectorScale;
		double x = -sprite.getWidth() / 2.0f;
		// x runs from -width/2 to about landWidth + width/2. With land 1000 and width 40 that is
		// -20 to 1019.
		x += Math.floor(Math.random() * (getLandscapeView().getLand().getWidth() + sprite.getWidth()));
		sprite.setWorldX((float)x);
		sprite.setWorldY(5 * vectorScale);
		if(Math.random() < 0.5){
			sprite.xSpeed = -sprite.xSpeed;
			sprite.setFlipX(true);
		}
		vehicle.start();
		return vehicle;
	}

	private TrafficVehicle spawnEdgeVehicle(){
		float vectorScale = getVectorScale();
		TrafficVehicle vehicle = new TrafficVehicle();
		add(vehicle);
		Sprite sprite = vehicle.getSprite();
		if(sprite == null){
			remove(vehicle);
			return null;
		}
		sprite.xSpeed = randomSpeed() * vectorScale;
		sprite.setWorldX(-sprite.getWidth() / 2);
		sprite.setWorldY(5 * vectorScale);
		if(Math.random() < 0.5){
			// A left-moving vehicle starts half its width past the right edge instead of the left.
			sprite.setWorldX(getLandscapeView().getLand().getWidth() + sprite.getWidth() / 2);
			sprite.xSpeed = -sprite.xSpeed;
			sprite.setFlipX(true);
		}
		vehicle.start();
		return vehicle;
	}
	
	void disposeVehicle(TrafficVehicle vehicle){
		vehicle.dispose();
	}
	
	private float randomSpeed(){
		// Speed is at least 20 and below 70.
		float speed = (float)(Math.random() * 50 + 20);
		return speed;
	}
	
	private void restartTimer(){
		double delay = RandomUtil.range(10000, 20000);
		timer.setDelay((long)delay);
		// Cancelling before start makes the new delay begin a fresh countdown.
		timer.cancel();
		timer.start();
	}
	//endregion
}
