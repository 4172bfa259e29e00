/*
 * Draws a flagpole with a waving flag textured by the image for the current location's country
 * code. The preload task loads that texture inside a ProgressTask with ignoreError set, so a
 * failed load does not fail the preload. Attach builds the pole and flag only if the load had no
 * error, and it subscribes to location changes. When the location switches to a different country,
 * a new load task replaces the old one and the flag is rebuilt if that load succeeds. Stage model
 * changes to weather or light refresh the wind speed and the color tint.
 */
package yo.lib.gl.town.landmarks;

import rs.lib.DebugLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.gl.effect.Flag;
import rs.lib.signal.SignalEvent;
import rs.lib.task.ProgressTask;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureHolder;
import rs.lib.util.Utils;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.AppdataBaseTexture;
import yo.lib.model.location.LocationDelta;

public class CountryFlagPart extends LandscapePart {
	/**
	 * Holds the most recent texture load. doAttach expects doCreatePreloadTask to have set it, and
	 * reloadFlag replaces it.
	 */
	public TextureHolder loadTask;
	private Flag flag;
	/**
	 * Country code of the flag on screen; on reload it changes only after the new texture has
	 * loaded.
	 */
	private String countryCode;
	private NotableDateDecor notableDateDecor;
	private EventListener<Event> locationListener = new EventListener<Event>() {
		public void onEvent(Event event) {
			handleLocationChange(event);
		}

		public void handleLocationChange(Event event) {
			LocationDelta ldv = (LocationDelta)((SignalEvent)event).data;
			// Only a switched location can change the country; other location changes are ignored,
			// and so is a switch to the same country.
			if (ldv.switched) {
				String countryCode = getCountryCode();
				if (!Utils.areEqual(CountryFlagPart.this.countryCode, countryCode)) {
					reloadFlag(countryCode);
				}
			}
		}
	};
	private int flagColor = 0x00AAAAAA;
	public int flagX = 650;
	public int flagY = 860;
	
	public CountryFlagPart(String id, float distance) {
		super(id);
		myDistance = distance;
	}

	@Override
	protected Task2 doCreatePreloadTask () {
		DebugLog.logDebug("doCreatePreloadTask(), this=" + this);
		countryCode = getCountryCode();
		loadTask = loadFlagTexture(countryCode).getLoadTaskBuilder().create();
		ProgressTask yTask = new ProgressTask(500, loadTask);
		yTask.ignoreError = true;
		return yTask;
	}
	
	@Override
	protected void doDispose () {
		DebugLog.logDebug("doDispose(), this=" + this);
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}
	}
	
	@Override
	protected void doAttach () {
		DebugLog.logDebug("doAttach(), this=" + this);
		if (loadTask.getError() == null) {
			Texture texture = loadTask.getTexture();
			createFlag(texture);
		}
		
		// set location listener to reload flag
		getStageModel().getLocation().onChange.add(locationListener);
	}
	
	@Override
	protected void doDetach () {
		DebugLog.logDebug("doDetach(), this=" + this);
		getStageModel().getLocation().onChange.remove(locationListener);
		if (flag != null) {
			removeFlag();
		}
	}
	
	private void reloadFlag(String countryCode) {
		if (loadTask != null) {
			loadTask.cancel();
		}
		
		loadTask = loadFlagTexture(countryCode).getLoadTaskBuilder().create();
		
		loadTask.onFinishSignal.addOnce((Event e) -> {
			onFlagLoaded(countryCode, e);
		});
		
		loadTask.start();
	}
	
	private void onFlagLoaded (String countryCode, Event e) {
		TextureHolder task = loadTask;
		// A failed load leaves the current flag and countryCode untouched, so a later switch to
		// that country tries the load again.
		if (!task.isSuccess()) {
			return;
		}
		Texture texture = task.getTexture();
		if (flag != null) {
			removeFlag();
		}
		this.countryCode = countryCode;
		createFlag(texture);
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta value) {
		// Without a flag, as after a failed load, there is nothing to move or tint.
		if (flag == null) {
			return;
		}
		YoStageModelDelta dv = value;
		if (dv.all ||dv.weather || dv.light) {
			updateWind();
		}
	}
	
	private void createFlag(Texture texture) {
		DisplayObjectContainer c = getContentContainer();
		float vectorScale = getVectorScale();

		ColorQuad flagpole = new ColorQuad();
		flagpole.setSize(2.5f * vectorScale, 192 * vectorScale);
		// The pole and the flag share the same scaled origin.
		float x = flagX * vectorScale;
		float y = flagY * vectorScale;
		flagpole.setX(x);
		flagpole.setY(y);
		flagpole.setColor(flagColor);

		c.addChild(flagpole);

		flag = new Flag(texture);
		flag.setX(x);
		flag.setY(y);
		// The flag is 40 units tall at vector scale 1 and keeps the texture's aspect: a 256x128
		// texture gives height 40 and width 256 * 40 / 128 = 80.
		int height = (int)(40 * vectorScale);
		int width = (int)((float)(texture.getWidth() * height) / texture.getHeight());
		flag.setSize(width, height);
		float windSpeed = stageModel.getWindSpeed2d();
		flag.setWindSpeed(windSpeed);

		c.addChild(flag);
		
		updateWind();
		if (stageModel.momentModel.day.isNotableDate(5) && stageModel.haveFun()) {
			notableDateDecor = new NotableDateDecor(this);
			notableDateDecor.start();
		}
	}

	private void removeFlag() {
		if (flag == null) {
			throw new IllegalStateException("myFlag is null");
		}
		
		if (notableDateDecor != null) {
			notableDateDecor.stop();
			notableDateDecor = null;
		}
		
		DisplayObjectContainer c = getContentContainer();
		// Clears every child of the content container, which removes the flagpole along with the
		// flag.
		c.removeChildren();
		
		flag = null;
	}

	private void updateWind() {
		float windSpeed = stageModel.getWindSpeed2d();
		flag.setWindSpeed(windSpeed);
		// Recomputes this part's tint for its distance on each call.
		float[] ct = myDob.requestColorTransform();
		stageModel.findColorTransform(ct, myDistance);
		myDob.applyColorTransform();
	}

	private String getCountryCode() {
		return getStageModel().getLocation().getInfo().findCountryCode();
	}
	
	private AppdataBaseTexture loadFlagTexture(String countryCode) {
		// A code such as "fr" gives "flag/256/fr.png".
		String url = "flag/256/" + countryCode + ".png";
		
		AppdataBaseTexture res = new AppdataBaseTexture(getStage(), url);
		return res;
	}
	
	Flag getFlag() {
		return flag;
	}
	
	int getFlagY() {
		float vectorScale = getVectorScale();
		return (int)(flagY * vectorScale);
	}

	int getFlagpoleHeight() {
		return (int)(getVectorScale() * 1030);
	}
}
