/*
 * Shared state of one landscape's sound controllers. readStageModel() copies season, sun
 * elevation, temperature and precipitation from the stage model into public fields that the
 * controllers' update() methods then read, so it must run before them. Long sounds registered with
 * add() are reached by setPlay() and dispose(). The timed calls of the multi-sound controllers run
 * on timerQueue, which is paused together with the sounds.
 */
package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.sound.Sound;
import rs.lib.sound.SoundManager;
import rs.lib.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What the sound controllers of one landscape share: the sound manager, the scene values they read
 * (filled by readStageModel()), the long sounds that pause and resume together with setPlay(),
 * and the clock their timed calls run on, which stands still while the sounds are paused.
 */
public class UniversalSoundContext {
	public SoundManager soundManager;
	public YoStageModel stageModel;
	/**
	 * Set from outside; until then it is null, and setPlay() and dispose() skip it.
	 */
	public Clock timerQueue;
	public String seasonId;
	/**
	 * NaN until readStageModel() runs; the controllers treat NaN as neither day nor night.
	 */
	public double sunElevation = Double.NaN;
	public float temperature = Float.NaN;
	public boolean isPrecipitation = false;
	/**
	 * Starts true, so a first setPlay(true) does nothing.
	 */
	private boolean myIsPlay = true;
	private ArrayList<Sound> mySounds = new ArrayList<Sound>();
	/**
	 * The sounds that were playing when setPlay(false) paused them; setPlay(true) starts them
	 * again.
	 */
	private ArrayList<Sound> myPausedSounds = new ArrayList<Sound>();

	public UniversalSoundContext(SoundManager soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	}

	public void dispose() {
		for (int i = 0; i < mySounds.size(); i++) {
			mySounds.get(i).dispose();
		}
		mySounds.clear();
		myPausedSounds.clear();
		if (timerQueue != null) {
			timerQueue.dispose();
			timerQueue = null;
		}
	}

	public void add(Sound sound) {
		mySounds.add(sound);
	}

	public void readStageModel() {
		seasonId = stageModel.getDay().getSeasonId();
		sunElevation = stageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
		MomentWeather weather = stageModel.getWeather();
		temperature = weather.temperature.getValue();
		isPrecipitation = weather.sky.precipitation.isPrecipitation();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (timerQueue != null) timerQueue.setPaused(!value);
		// Only the sounds playing right now are recorded, so a loop a controller had switched off
		// stays off on resume.
		if (!value) {
			for (int i = 0; i < mySounds.size(); i++) {
				Sound sound = mySounds.get(i);
				if (!sound.isPlay()) continue;
				myPausedSounds.add(sound);
				sound.setPlay(false);
			}
			return;
		}
		for (int i = 0; i < myPausedSounds.size(); i++) {
			myPausedSounds.get(i).setPlay(true);
		}
		// Emptied after resuming so the next pause starts with a fresh list.
		myPausedSounds.clear();
	}
}
