/*
 * Full-stage cover shown while a task runs. It keeps its size equal to the stage through the
 * resize signal. It builds its progress page in doInit only if a location manager was set
 * beforehand, and attaches that page only while the screen is both visible and on the stage. Fades
 * run on one reusable alpha animator, and each fade's callback is called at most once: with true
 * when the animation finished, with false when it was cut short.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.animation.PropertyAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.l.task.Task2;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.ColorQuad;
import rs.lib.view.SignalSlots;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Covers the stage while the stage's tasks run: the home location's weather, the task's label
 * and progress. It fades in and out over fadeIntervalSec seconds and then calls back whether the
 * fade came to its end (false when another fade or an instant fade-in cut it short). Faded out it
 * is hidden.
 */
public class WaitScreen extends Control {
	public interface FinishCallback {
		void onFinish(boolean completed);
	}

	/**
	 * For example, 0.5 gives a fade of 500 ms.
	 */
	public float fadeIntervalSec = 0.5f;
	public TextFormat mediumFontStyle;
	public TextFormat temperatureFontStyle;

	private final ColorQuad myBackground = new ColorQuad();
	private LocationManager myLocationManager;
	private ProgressWaitPage myPage;
	private Task2 myTask;
	private PropertyAnimator myFade;
	/**
	 * Callback of the fade now running; it is cleared before being called, so it never runs twice.
	 */
	private FinishCallback myFadeCallback;

	private final EventListener<Event> onStageResize = e -> fitStage();
	private final AnimationListener onFadeEnd = new AnimationListener() {
		@Override
		public void onAnimationEnd(Animation2 animation) {
			// An end notice that arrives while the animator still runs is ignored, so only a
			// finished fade reports.
			if (animation.isRunning()) return;
			FinishCallback callback = myFadeCallback;
			myFadeCallback = null;
			// Only a fade that ended at alpha 0 hides the screen.
			if (getAlpha() == 0) setVisible(false);
			if (callback != null) callback.onFinish(true);
		}
	};

	public WaitScreen() {
		name = "waitScreen";
		setInteractive(true);
		myBackground.setColor(0x2f6eaa);
		addChild(myBackground);
	}

	public void setLocationManager(LocationManager value) {
		myLocationManager = value;
	}

	/**
	 * The fonts come from the theme's slots when nobody gave them: the medium one from the second,
	 * the temperature one from the third.
	 */
	@Override
	protected void doInit() {
		SignalSlots slots = getStage().getResourceManager().getOwner();
		if (mediumFontStyle == null) mediumFontStyle = slots.getSecondSlot();
		if (temperatureFontStyle == null) temperatureFontStyle = slots.getThirdSlot();
		// If no location manager was set before init, no page is built and the screen shows only
		// its background.
		if (myLocationManager != null) {
			myPage = new ProgressWaitPage(this, myLocationManager);
			addChild(myPage);
		}
	}

	/**
	 * The page is detached and disposed before the other children, and before the screen leaves the stage.
	 */
	@Override
	protected void doBeforeChildrenDispose() {
		// A pending fade is cancelled first, so its callback hears false before the page goes.
		cancelFade();
		if (myPage != null) {
			myPage.detach();
			myPage.dispose();
			myPage = null;
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		getStage().getOnResizeSignal().add(onStageResize);
		fitStage();
		// A screen added while hidden leaves its page detached until setVisible(true).
		if (isVisible()) attachPage();
	}

	@Override
	protected void doStageRemoved() {
		getStage().getOnResizeSignal().remove(onStageResize);
		if (myPage != null) myPage.detach();
		super.doStageRemoved();
	}

	private void fitStage() {
		setSize(getStage().getWidth(), getStage().getHeight());
	}

	@Override
	protected void doLayout() {
		myBackground.setSize(getWidth(), getHeight());
		if (myPage != null) myPage.setSize(getWidth(), getHeight());
	}

	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		// Before init or off the stage only the visibility changes; doStageAdded attaches the page
		// later.
		if (myPage == null || getStage() == null) return;
		if (value) attachPage();
		else myPage.detach();
	}

	/**
	 * The page shows the home location, once its info is known.
	 */
	private void attachPage() {
		if (myPage == null) return;
		// The home alias is resolved to a real id to look up its info. Without that info no
		// location is selected, but the page is still attached.
		String homeId = myLocationManager.resolveId(Location.ID_HOME);
		if (LocationInfoCollection.geti().get(homeId) != null) myPage.selectLocation(Location.ID_HOME);
		myPage.attach();
	}

	public void setTask(Task2 task) {
		Task2 oldTask = myTask;
		// Setting the same task again does nothing, and the page is not told.
		if (oldTask == task) return;
		myTask = task;
		if (myPage != null) myPage.taskChange(task, oldTask);
	}

	public Task2 getTask() {
		return myTask;
	}

	public void fadeIn(FinishCallback callback) {
		// Made visible before the fade starts, so the rising alpha can be seen.
		setVisible(true);
		fadeTo(1, callback);
	}

	public void fadeOut(FinishCallback callback) {
		fadeTo(0, callback);
	}

	public void instantFadeIn() {
		cancelFade();
		setAlpha(1);
		setVisible(true);
	}

	private void fadeTo(float alpha, FinishCallback callback) {
		// Cancelling first makes the previous callback hear false before the new one is stored.
		cancelFade();
		myFadeCallback = callback;
		// The animator is created once and reused, so the end listener is added only once.
		if (myFade == null) {
			myFade = PropertyAnimator.create(this, "alpha");
			myFade.addListener(onFadeEnd);
		}
		myFade.setDuration((long) (fadeIntervalSec * 1000));
		myFade.setFloatValues(alpha);
		myFade.start();
	}

	/**
	 * A fade cut short calls back with false.
	 */
	private void cancelFade() {
		FinishCallback callback = myFadeCallback;
		myFadeCallback = null;
		// The callback is cleared before the cancel, so any end notice the cancel raises finds no
		// callback to call with true.
		if (myFade != null && myFade.isRunning()) myFade.cancel();
		if (callback != null) callback.onFinish(false);
	}
}
