/*
 * Tracks whether New Year garlands should show. The constructor computes the flag once; after
 * that, each stage model change recomputes it and dispatches onGarlandsVisibleChange only when the
 * flag flips. dispose() must be called to take the listener off the model.
 */
package yo.lib.gl.stage.landscape.monitors;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * Tells the landscapes when to hang New Year garlands: from the 20th of December to the 10th of
 * January of the stage's moment, while the stage has fun. onGarlandsVisibleChange is dispatched
 * when that turns.
 */
public class NewYearMonitor {
	/**
	 * Shows the garlands whatever the date, for screenshots.
	 */
	public static boolean DEBUG = false;
	public final Signal<Event> onGarlandsVisibleChange = new Signal<>();
	private final YoStageModel myStageModel;
	private boolean myIsVisible;

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			boolean visible = computeVisible();
			// Comparing with the stored flag keeps listeners from hearing about model changes that
			// do not move the date window.
			if (myIsVisible == visible) return;
			myIsVisible = visible;
			onGarlandsVisibleChange.dispatch(null);
		}
	};

	public NewYearMonitor(YoStageModel stageModel) {
		myStageModel = stageModel;
		myIsVisible = computeVisible();
		stageModel.onChange.add(onStageModelChange);
	}

	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
	}

	public boolean toShowGarlands() {
		return myIsVisible;
	}

	private boolean computeVisible() {
		if (DEBUG) return true;
		// Without fun the garlands stay hidden even on the right dates; only DEBUG overrides that.
		if (!myStageModel.haveFun()) return false;
		long time = myStageModel.moment.getCurrentLocalTime();
		int month = DateUtil.monthOf(time);
		int day = DateUtil.dayOfMonth(time);
		// Months are zero-based: 11 is December, 0 is January.
		return month == 11 && day >= 20 || month == 0 && day <= 10;
	}
}
