/*
 * A landscape actor that moves itself from its own tick listener. The tick listener and a stage
 * model listener are added in doAdded() and removed in doRemoved(); the model listener recolours
 * the balloon for light changes, using its z as the distance. Each tick sets x speed from the
 * wind, then y speed from the launch or heat-control state, then moves the balloon. dispose()
 * fires onDisposed after the actor's own disposal.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A hot-air balloon of a BalloonsPart: it drifts with the wind; with autoHeatControl its pilot
 * keeps it near its height (a fiesta balloon first climbs into the sky), with autoZFloat it
 * wanders slowly in depth, and with autodispose it is disposed once it has left the part's bounds.
 * Speeds are pixels per second.
 */
public class Balloon extends LandscapeActor {
	public static final String SYMBOL_ID = "Balloon";
	public final Signal<Event> onDisposed = new Signal<>();
	public boolean fiestaLaunch = false;
	public boolean autodispose = false;
	public boolean autoHeatControl = false;
	public boolean autoZFloat = false;
	private final BalloonsPart myHost;
	/**
	 * A random start phase keeps balloons from rising and falling in step.
	 */
	private float myPhase = (float) (Math.random() * Math.PI * 2);
	private final EventListener<Event> onTick = (e) -> tick(getStageModel().ticker.delta);
	private final EventListener<Event> onStageModelChange = (e) -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((SignalEvent) e).data;
		if (delta.all || delta.light) updateLight();
	};

	public Balloon(BalloonsPart host, DisplayObjectContainer symbol) {
		super(host.getLandscapeView(), symbol);
		myHost = host;
		setSize(DisplayUtil.INSTANCE.getWidth(symbol), DisplayUtil.INSTANCE.getHeight(symbol));
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		getStageModel().ticker.onTick.add(onTick);
		getStageModel().onChange.add(onStageModelChange);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		getStageModel().ticker.onTick.remove(onTick);
		getStageModel().onChange.remove(onStageModelChange);
		super.doRemoved();
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		onDisposed.dispatch(new SignalEvent("disposed", this));
	}

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}

	private void tick(long dt) {
		// Follows the host part's play state, so pausing the part freezes the balloon.
		if (!myHost.isPlay()) return;
		float s = myHost.getVectorScale();
		float seconds = dt / 1000f;
		// the wind carries the balloon, a little slower than the air itself
		xSpeed = myHost.getStageModel().getWindSpeed2d() * 3 * s;
		Rectangle bounds = myHost.getBounds();
		if (fiestaLaunch) {
			// climbs until it is in the upper half of the sky, then the pilot levels it off
			if (getScreenY() < bounds.getY() + bounds.getHeight() / 2) {
				fiestaLaunch = false;
				ySpeed = 0;
			}
		} else if (autoHeatControl) {
			// the burner now and then: a slow rise and fall around the height
			myPhase += seconds * 0.3f;
			// The phase grows by 0.3 radians per second, so one rise and fall takes about 21
			// seconds, at up to 4 times the vector scale.
			ySpeed = (float) Math.sin(myPhase) * 4 * s;
		}
		if (autoZFloat && Math.random() < 0.002) {
			zSpeed = RandomUtil.range(-2, 2);
		}
		setScreenX(getScreenX() + xSpeed * seconds);
		setScreenY(getScreenY() + ySpeed * seconds);
		// Depth never drops below 1.
		if (autoZFloat) setWorldZ(Math.max(1, getWorldZ() + zSpeed * seconds));
		if (!autodispose) return;
		// The balloon must be a full scaled width beyond a side edge, or a full scaled height
		// above the top, before it is disposed, so it has left the view first.
		float margin = getWidth() * getDobScale();
		if (getScreenX() < bounds.getX() - margin || getScreenX() > bounds.getX() + bounds.getWidth() + margin
				|| getScreenY() < bounds.getY() - getHeight() * getDobScale()) {
			dispose();
		}
	}

	private void updateLight() {
		float[] ct = requestColorTransform();
		getStageModel().findColorTransform(ct, getWorldZ());
		applyColorTransform();
	}
}
