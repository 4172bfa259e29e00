/*
 * Shows a status overlay for loading the current landscape's content, with a text label, a
 * progress bar and a retry button stacked vertically. It listens to the content task's start,
 * progress, error and finish signals and to the stage's landscape-change signal, and every handler
 * ends by refreshing the panel through updateView. When the landscape is replaced, those
 * subscriptions move from the old content task to the new one. After an error it schedules an
 * automatic retry through a RetryController when the network is up. When there is no network, it
 * registers a connectivity BroadcastReceiver that retries once a network connects, and that
 * receiver is unregistered on finish, on reconnect or on dispose.
 */
package yo.app.forecast.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.RetryController;
import rs.lib.texture.TexturedShape;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.view.StageView;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.ProgressBar;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.gl.control.layout.VerticalLayout;
import rs.lib.util.Utils;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.stage.LandscapeChangeEvent;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

public class LandscapePanel extends SkinnedContainer {
	private YoStage stage;
	private SkinnedButton statusLabel;
	private ProgressBar progressBar;
	private final SkinnedButton retryButton;

	/**
	 * When true, the panel stays invisible even when updateView would show the status label; only
	 * updateView reads it.
	 */
	protected boolean hidden = false;
	/**
	 * Runs errorCheckRunnable when a scheduled retry fires; it is created at the end of the
	 * constructor and set to null in doDispose.
	 */
	protected RetryController deferredCall;
	/**
	 * Landscape whose content task the four handlers are attached to; null when the stage had none
	 * at construction, and replaced by landscapeChangeHandler.
	 */
	private Landscape landscape;
	private final EventListener onStartHandler = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.handle((Event)event);
		}


		// A newly started load cancels any pending automatic retry, so that retry can't resume the
		// task a second time.
		public void handle (Event e) {
			if (deferredCall.isPending()) {
				deferredCall.cancel();
			}

			updateView();
		}
	};

	private final EventListener progressHandler = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.handle((Event)event);
		}


		public void handle (Event e) {
			CompositeTask contentTask = landscape.getContentTask();
			// Fraction done as a float ratio; with 0 of 0 units the division is 0/0, which yields
			// NaN and is clamped to 0. For example, 3 of 12 units gives 0.25, which becomes 25 on
			// the bar.
			float p = (float)contentTask.getUnits() / contentTask.getTotalUnits();
			if(Float.isNaN(p)) p = 0;
			p *= 100;
			progressBar.setProgress(p);
		}
	};


	private final EventListener errorHandler = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.handle((Event)event);
		}


		public void handle (Event e) {
			// Registration is refreshed first, so a connectivity receiver is in place when the
			// error happened while offline.
			updateReceiverRegistration();
			CompositeTask contentTask = landscape.getContentTask();

			boolean hasContentError = contentTask.getError() != null;
			if (hasContentError) {
				// An error without an error event is treated as an inconsistent task state and
				// thrown.
				if (contentTask.getErrorEvent() == null) {
					throw new IllegalStateException("contentTask.getErrorEvent() is null, error=" + contentTask.getError() + ", contentTask.isFinished()=" + contentTask.isFinished());
				}

				// An automatic retry is scheduled only while connected; when offline, the receiver
				// registered above starts the retry instead.
				boolean isConnected = SystemContext.getInstance().isNetworkConnected();
				if (isConnected) {
					deferredCall.scheduleRetry();
				}
			}

			updateView();
		}
	};


	private final EventListener finishHandler = new EventListener() {

		@Override
		public void onEvent (Object event) {
			this.handle((Event)event);
		}


		public void handle (Event e) {
			CompositeTask contentTask = landscape.getContentTask();
			getThreadController().checkThread();
			// A finished task needs no retry, so the pending call is cancelled and the
			// connectivity receiver is dropped.
			deferredCall.cancel();
			if (LandscapePanel.this.receiverRegistered) {
				LandscapePanel.this.receiverRegistered = false;
				SystemContext.getInstance().getContext().unregisterReceiver(LandscapePanel.this.connectivityReceiver);
			}
			// For a cancelled task the view is left as it is.
			if (!contentTask.isCancelled()) {
				updateView();
			}
		}
	};

	/**
	 * Children are added in the order label, progress bar, retry button, which is their
	 * top-to-bottom order in the vertical layout. The panel attaches to the stage's current
	 * landscape if there is one. errorCheckRunnable is a field initializer, so it already exists
	 * when the RetryController is built at the end.
	 */
	public LandscapePanel (YoStage aStage) {
		super(new LayoutContainer(createRetryLayout(aStage.getStage())));
		this.stage = aStage;
		this.name = "landscapePanel";
		// Starts hidden; updateView decides visibility from the task state.
		this.setVisible(false);
		StageView stageView = aStage.getStage().getResourceManager();
		float scale = stageView.getScaleFactor();
		SkinnedButton label = new SkinnedButton();
		label.name = "yo-transparent-button";
		label.setTextAlphaKey("alpha");
		label.setTextColorKey("color");
		label.setInteractive(false);
		label.init();
		label.getOrCreateLabel().setStyle(stageView.getOwner().getFirstSlot());
		label.setVisible(false);
		this.getContent().addChild(label);
		this.statusLabel = label;
		final ProgressBar bar = new ProgressBar();
		bar.setBackgroundColor(16777215);
		bar.setColor(16777215);
		bar.setAlpha(0.8F);
		bar.setBackgroundAlpha(0.2F);
		bar.setHeight(8 * scale);
		this.getContent().addChild(bar);
		this.progressBar = bar;
		final SkinnedButton button = new SkinnedButton();
		button.name = "yo-transparent-button";
		button.setTextAlphaKey("alpha");
		button.setTextColorKey("color");
		button.init();
		button.getOrCreateLabel().setStyle(stageView.getOwner().getFirstSlot());
		button.getOrCreateLabel().setText(Strings.get("Retry"));
		button.setLabelAlign(SkinnedButton.RIGHT_ALIGN);
		if (DeviceConfig.emulatedLayout) {
			button.setFocusable(true);
		}

		button.enabled = true;
		button.pressDispatcher.add(this.retryHandler);
		button.setIcon(new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("reload")));
		float pivot = 0 * scale;
		button.setPivotX(pivot);
		button.setPivotY(pivot);
		// Minimum touch area is 44 units times the scale factor, for example 88 at scale 2.
		button.minTouchHeight = button.minTouchWidth = 44 * scale;
		button.setVisible(false);
		this.getContent().addChild(button);
		this.retryButton = button;
		this.stage.onLandscapeChange.add(this.landscapeChangeHandler);
		this.landscape = this.stage.getLandscape();
		if (this.landscape != null) {
			CompositeTask contentTask = this.landscape.getContentTask();
			contentTask.onStartSignal.add(this.onStartHandler);
			contentTask.onProgressSignal.add(this.progressHandler);
			contentTask.onErrorSignal.add(this.errorHandler);
			contentTask.onFinishSignal.add(this.finishHandler);
		}

		this.deferredCall = new RetryController(this.errorCheckRunnable);
		StringBuilder text = new StringBuilder();
		text.append("LandscapePanel, stage=");
		text.append(((Stage)aStage.getStage()).name);
		// The retry controller's name carries the stage name so it can be told apart from other
		// panels.
		this.deferredCall.name = text.toString();
	}

	/**
	 * Detaches the four handlers from the current task and, if the landscape still has content
	 * tasks, makes the same resumeContentTasks(false, true) call used for a replaced landscape.
	 * The receiver is unregistered when the flag says it is registered, because the Android
	 * receiver keeps a reference to this panel through the inner class.
	 */
	public void doDispose () {
		this.stage.onLandscapeChange.remove(this.landscapeChangeHandler);
		if (this.landscape != null) {
			CompositeTask contentTask = this.landscape.getContentTask();
			contentTask.onStartSignal.remove(this.onStartHandler);
			contentTask.onProgressSignal.remove(this.progressHandler);
			contentTask.onErrorSignal.remove(this.errorHandler);
			contentTask.onFinishSignal.remove(this.finishHandler);
			if (this.landscape.haveContentTasks()) {
				this.landscape.resumeContentTasks(false, true);
			}
		}

		this.landscape = null;
		this.deferredCall.dispose();
		this.deferredCall = null;
		if (this.receiverRegistered) {
			this.receiverRegistered = false;
			SystemContext.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
		}

		super.doDispose();
	}

	protected void doStageAdded () {
		super.doStageAdded();
		// A failed task that is still running is retried with activation once the panel is on
		// stage. An error on a task that is not running is only reported, not retried.
		this.updateReceiverRegistration();
		if (this.landscape != null) {
			CompositeTask contentTask = this.landscape.getContentTask();
			LibException error = contentTask.getError();
			if (error != null) {
				if (contentTask.isRunning()) {
					this.retryLoading(true);
				} else {
					DebugLog.reportAssertNoDetail("contentTask.getError() != null, but task not running, contentTask.getError()=" + error);
				}
			}
		}

		this.updateView();
	}

	/**
	 * Moves all four listeners from the old content task to the new one; event.newLandscape is
	 * dereferenced without a check, so a change event must always carry a new landscape.
	 */
	private EventListener landscapeChangeHandler = new EventListener() {

		public void onEvent (Object e) {
			LandscapeChangeEvent event = (LandscapeChangeEvent)e;
			Landscape oldLandscape = event.oldLandscape;
			if (oldLandscape != null) {
				CompositeTask oldContentTask = oldLandscape.getContentTask();
				oldContentTask.onStartSignal.remove(LandscapePanel.this.onStartHandler);
				oldContentTask.onProgressSignal.remove(LandscapePanel.this.progressHandler);
				oldContentTask.onErrorSignal.remove(LandscapePanel.this.errorHandler);
				oldContentTask.onFinishSignal.remove(LandscapePanel.this.finishHandler);
				if (oldLandscape.haveContentTasks()) {
					oldLandscape.resumeContentTasks(false, true);
				}
			}

			CompositeTask newContentTask = event.newLandscape.getContentTask();
			newContentTask.onStartSignal.add(LandscapePanel.this.onStartHandler);
			newContentTask.onProgressSignal.add(LandscapePanel.this.progressHandler);
			newContentTask.onErrorSignal.add(LandscapePanel.this.errorHandler);
			newContentTask.onFinishSignal.add(LandscapePanel.this.finishHandler);
			LandscapePanel.this.landscape = event.newLandscape;
			// A retry scheduled for the old landscape is cancelled. If the new task has already
			// failed, it is retried at once rather than waiting for another error signal.
			LandscapePanel.this.deferredCall.cancel();
			if (newContentTask.getError() != null) {
				LandscapePanel.this.retryLoading(true);
			}

			LandscapePanel.this.updateView();
		}
	};
	private EventListener retryHandler = new EventListener() {

		public void onEvent (Object event) {
			this.handle((Event)event);
		}


		public void handle (Event e) {
			// A manual press cancels any scheduled retry first, so the load is not resumed twice.
			LandscapePanel.this.deferredCall.cancel();
			LandscapePanel.this.retryLoading(true);
		}
	};
	// Retries loading once the network becomes available again
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		public void onReceive (Context context, Intent intent) {
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				LandscapePanel.this.onConnectivityChanged(context);
			}
		}
	};
	private boolean receiverRegistered;

	private void onConnectivityChanged (Context context) {
		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		// Only a connect event acts; disconnects leave the receiver registered. The receiver
		// unregisters itself before retrying so later broadcasts can't start more retries. The
		// retry is posted to the stage's thread controller instead of running on the broadcast's
		// thread.
		if (isConnected) {
			if (this.receiverRegistered) {
				this.receiverRegistered = false;
				SystemContext.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
			}

			this.getStage().getThreadController().post(() -> {
				this.retryAfterConnect();
				return null;
			});
		}
	}

	/**
	 * Retries with activation; the kotlin.Unit return type lets it serve as the body of the posted
	 * lambda.
	 */
	private kotlin.Unit retryAfterConnect () {
		this.retryLoading(true);
		return null;
	}

	/**
	 * Static because it runs inside the super(...) call, before any instance field is set. Padding
	 * is 4 scaled units, for example 12 at scale 3.
	 */
	private static VerticalLayout createRetryLayout (Stage stage) {
		float scale = stage.getResourceManager().getScaleFactor();
		VerticalLayout result = new VerticalLayout();
		result.setAlign(5);
		result.setPadding(4 * scale);
		return result;
	}

	// Listens for connectivity only while the content has failed and there is no network
	private void updateReceiverRegistration () {
		if (this.landscape == null) {
			return;
		}
		// Unregisters when there is no error or the network is up, and registers only for an error
		// while offline. The flag keeps the receiver from being registered twice or unregistered
		// when absent, since Android's unregisterReceiver throws IllegalArgumentException for an
		// unknown receiver.
		if (this.landscape.getContentTask().getError() == null || SystemContext.getInstance().isNetworkConnected()) {
			if (this.receiverRegistered) {
				this.receiverRegistered = false;
				SystemContext.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
			}
		} else if (!this.receiverRegistered) {
			this.receiverRegistered = true;
			IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			SystemContext.getInstance().getContext().registerReceiver(this.connectivityReceiver, intentFilter);
		}
	}

	/**
	 * Fired by deferredCall; it retries only if the error is still present when it runs, and
	 * passes activate=false, unlike the manual and connectivity retries.
	 */
	private final Runnable errorCheckRunnable = new Runnable() {

		public void run () {
			LibException error = LandscapePanel.this.landscape.getContentTask().getError();
			if (error == null) {
				return;
			}

			LandscapePanel.this.retryLoading(false);
		}
	};

	private void retryLoading (boolean activate) {
		// Every retry path goes through here: content tasks are resumed with the given activation
		// flag and the panel is redrawn straight away.
		this.landscape.resumeContentTasks(true, activate);
		updateView();
	}

	/**
	 * Picks one of three states. With an error, the label shows the title plus a message and a
	 * retry button appears. While the task is running without an error, the label shows a loading
	 * text and the progress bar is shown. When the task is idle, the panel is hidden. For example,
	 * a landscape named Forest with an empty error message shows the localized form of: Landscape
	 * "Forest" Error.
	 */
	private void updateView () {
		if (this.landscape == null) {
			return;
		}

		final CompositeTask contentTask = this.landscape.getContentTask();
		Landscape landscape = this.stage.getLandscape();
		float scale = stage.getStage().getResourceManager().getScaleFactor();

		// The label is limited to the display width minus 20 scaled units, for example 1080 - 2*20
		// = 1040 pixels at scale 2.
		this.statusLabel.getLabel().setMaxWidth(DeviceConfig.getDisplayWidth() - scale * 20);
		boolean statusLabelVisible = false;
		LibException error = contentTask.getError();
		String landscapeName = landscape.info == null ? null : landscape.info.getManifest().getName();
		if (error != null) {
			statusLabelVisible = true;
			String landscapeTitle = Strings.get("Landscape");
			if (landscapeName != null) {
				landscapeTitle += " \"" + landscapeName + "\"";
			}

			String statusText = landscapeTitle;
			if (!TextUtils.isEmpty(error.getErrorMessage())) {
				statusText += "\n" + Strings.get(error.getErrorMessage());
			} else statusText += " " + Strings.get("Error");

			this.statusLabel.setLabelText(statusText);
		} else if (!contentTask.isRunning()) {
			statusLabelVisible = false;
		} else {
			statusLabelVisible = true;
			String text = Strings.get("Loading landscape...");
			this.statusLabel.setLabelText(text);
		}

		this.statusLabel.setVisible(statusLabelVisible);
		boolean progressBarVisible = contentTask.isRunning() && error == null;
		this.progressBar.setVisible(progressBarVisible);
		// Same ratio and NaN clamp as progressHandler, so the bar is also correct when no progress
		// event has arrived yet.
		float progress = (float)contentTask.getUnits() / (float)contentTask.getTotalUnits();
		if(Float.isNaN(progress)) progress = 0;
		progress *= 100.0F;
		this.progressBar.setProgress(progress);
		boolean showRetry = error != null;
		// A missing error event produces a diagnostic with the error's construction stack and the
		// recent log. It throws when DebugFlags.debug is set; otherwise it is sent as an analytics
		// assert and the view update continues.
		if(showRetry && contentTask.getErrorEvent() == null) {
			StringBuilder err = new StringBuilder();
			err.append("error=");
			err.append(error);
			err.append(", contentTask.isFinished()=");
			err.append(contentTask.isFinished());
			err.append(", landscape=");
			err.append(this.landscape);
			err.append(", ");
			err.append("error.constructionStack...\n");
			err.append(Utils.stackTraceToString(error.getConstructionStack()));
			err.append("\n");
			err.append("log...\n");
			err.append(DebugLog.recentLog());
			if (DebugFlags.debug) {
				throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + err.toString());
			}
			DebugLog.analyticsAssert2("LandscapePanel, contentTask.getErrorEvent() is null", err.toString());
		}
		if(!showRetry) {
			deferredCall.isPending();
		}
		this.retryButton.setVisible(showRetry);
		// The panel is visible exactly when the status label is, unless hidden forces it off.
		this.setVisible(this.hidden?false:statusLabelVisible);
		invalidate();
		apply();
	}
}
