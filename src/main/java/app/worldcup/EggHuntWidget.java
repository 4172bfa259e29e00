/*
 * Shows a tappable egg icon in the HUD with the number of eggs still hidden, and drives the
 * egg-hunt game from it. The count comes from the stage's EggHuntModel. A model change resets a
 * timer whose tick turns sparkles on, updates the label, and logs analytics or shows a completion
 * dialog. Tapping either opens a hint dialog and starts a search (ended by a landscape switch) or,
 * once every egg is found, offers to restart the hunt. Day and enabled listeners live for the
 * widget's whole life, while the egg and timer wiring follows stage add/remove.
 */
package app.worldcup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.view.SignalSlots;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.color2.ColorTransform;
import rs.lib.gl.ui.TapListener;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;

import yo.app.AppCore;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.forecast.widget.TutorialController;
import yo.host.YoHost;
import yo.lib.gl.GlobalAssets;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.moment.MomentModel;

public class EggHuntWidget extends WorldCupItem {
	public static boolean forceVisible;
	
	private AppCore app;
	private TexturedShape eggImage;
	private TextField countLabel;
	
	/**
	 * Day changes only trigger a redraw, so the label and enabled state are re-read from the
	 * model.
	 */
	private EventListener<Event> dayListener = (event) -> {
		onDayChanged((Event)event);
	};
	
	private EventListener<Event> eggsListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			
			onEggsChanged((Event)event);
		}
		
		// Runs for every model change but returns early when the missing count is unchanged, so
		// sparkles, timer and search are only reset when an egg is actually found or the hunt
		// restarts.
		public void onEggsChanged(Event event) {
									
									int missingCount = getEggHuntModel().findMissingEggsCount();
									if (missingEggs == missingCount) {
										return;
									}
									
									missingEggs = missingCount;
									timer.stop();
									// The timer restarts from zero here, so sparkles reappear only
									// after a full idle delay with no new find; at zero eggs no
									// timer runs.
									if (missingCount != 0) startTimer();
									// Sparkles are hidden on every find and come back only through
									// the timer tick.
									sparkles.setActive(false);
									
									// A find ends any running search, which pauses the tutorial
									// component and drops the landscape listener.
									if (searching) {
										endSearch();
									}
									
									
									if (missingCount == 0) {
										// Dialogs and analytics go through taskRunner rather than
										// this listener's thread; the lambda returns null to
										// satisfy its Unit-returning callback type.
										SystemContext.getInstance().taskRunner.post(() -> {
											// The reward is activated before the dialog is built,
											// because showCompletionDialog reads the same reward
											// state to decide whether to add the reward line.
											YoHost.getInstance().getModel().getRewardState().activate();
											showCompletionDialog();
											Bundle b = new Bundle();
											b.putString("action", "complete");
											SystemContext.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
											return null;
										});
										
										
									} else if (missingCount == 9) {
										SystemContext.getInstance().taskRunner.post(() -> {
											Bundle b = new Bundle();
											b.putString("action", "firstEggFound");
											SystemContext.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
											return null;
										});
									}
									
									updateView();
								}
		
		

	};
	
	private EventListener<Event> enabledListener = (event) -> {
		onEnabledChanged((Event)event);
	};
	
	
	private boolean eggHuntEnabled = false;
	/**
	 * Cached missing-egg count; zero means the hunt is finished, which hides the label and makes a
	 * tap offer a restart.
	 */
	private int missingEggs;
	private Timer timer;
	private EventListener tickListener;
	private TapListener touchManager = new TapListener();
	/**
	 * True between beginSearch and endSearch; guards against adding the landscape listener twice.
	 */
	private boolean searching = false;
	private EventListener landscapeListener;
	private Sparkles sparkles;
	
	private final TapListener.Handler touchListener;
	
	public EggHuntWidget (final AppCore app) {
		super();
		touchListener = new TapListener.Handler() {
			
			@Override
			public void onTap(RsMotionEvent touch) {
				// With no eggs left a tap offers to play again; otherwise it shows a hint.
				if (missingEggs == 0) {
					SystemContext.getInstance().taskRunner.post(() -> showPlayAgain());
				} else {
					onTouched();
					
				}
			}

			private Unit showPlayAgain() {
				showPlayAgainDialog();
				return null;
			}
			
		};
		
		tickListener = new EventListener() {
			
			@Override
			public void onEvent(Object event) {
				onTick((Event)event);				
			}
			
			// The timer tick only switches sparkles on; every count change and stage removal
			// switches them back off.
			public void onTick(Event event) {
				sparkles.setActive(true);
			}
			
		};
		
		landscapeListener = (event) -> {
			onLandscapeChanged((Event)event);
		};

		this.app = app;
		SpriteTree atlas = GlobalAssets.getInstance().spriteTree;
		// The touch area is at least 48 density-scaled units square, even if the egg drawn is
		// smaller.
		minTouchWidth = minTouchHeight = 48 * DeviceConfig.density;
		eggImage = new TexturedShape(atlas.getTexture("egg"));
		// Tablets draw the egg at 0.75 scale, other layouts at 0.5.
		float scale = DeviceConfig.tabletLayout ? (float)(0.5 * 1.5) : 0.5f;
		eggImage.setScaleX(scale);
		eggImage.setScaleY(scale);
		addChild(eggImage);
		
		SignalSlots slots = this.app.getView().getStage().getResourceManager().getOwner();
		TextField tf = new TextField(slots.getThirdSlot());
		tf.setText("?");
		tf.alignment = 0;
		ColorTransform trans = new ColorTransform(0x888888, 0.8f);
		trans.thickness = 2;
		trans.softness = 2;
		tf.setShadowTransform(trans);
		addChild(tf);
		countLabel = tf;
		
		YoStage s = this.app.getView().hud.stage;
		sparkles = new Sparkles(s.getModel().ticker);
		addChild(sparkles.view);
		// Sparkles take the egg's scale so they stay the same size as the egg they sit on.
		float eggScale = eggImage.getScaleX();
		sparkles.view.setScaleX(eggScale);
		sparkles.view.setScaleY(eggScale);
		
		sparkles.setActive(false);
		
		
		
		// The initial delay is replaced by startTimer before every start.
		timer = new Timer(16, 1);
		timer.getEventDispatcher().add(tickListener);
		
		this.setInteractive(true);
		
		touchManager.attach(this, touchListener);
		
		MomentModel momentModel = this.app.getModel().getMomentModel();
		momentModel.day.onChange.add(dayListener);
		
		getEggHuntModel().onEnabledChange.add(enabledListener);
		
	}
	@Override
	protected void doDispose () {
		
		app.getModel().getMomentModel().day.onChange.remove(dayListener);
		getEggHuntModel().onEnabledChange.remove(enabledListener);
		touchManager.detach();
		super.doDispose();
	}
	
	@Override
	public void refresh() {
		updateView();
	}
	private void updateView() {
		MomentModel momentModel = app.getModel().getMomentModel();
		EggHuntModel huntModel = app.getView().hud.stage.getModel().eggHuntModel;
		boolean eggHuntEnabled = huntModel.isEnabled();
		// Sends an ItemEvent only when the model's enabled flag differs from the cached
		// value, so listeners hear about a change once.
		if (this.eggHuntEnabled != eggHuntEnabled) {
			this.eggHuntEnabled = eggHuntEnabled;
			ItemEvent event = new ItemEvent(this);
			signal.dispatch(event);
		}
		
		// The label is hidden once the hunt is complete; otherwise it shows the remaining count as
		// plain digits.
		boolean visible = missingEggs != 0;
		countLabel.setVisible(visible);
		
		if (visible) {
			countLabel.setText(missingEggs + "");
		}
		
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		float density = getStage().getResourceManager().getScaleFactor();
		// Gap between egg and label, currently zero at any density.
		float stroke = 0 * density;
		eggImage.setX(0);
		eggImage.setY(-2.5f * density);
		
		countLabel.setX(eggImage.getWidth() + stroke);
		// Centres the label vertically on the egg: with the egg at y = -5, height 40 and text
		// height 20, the label goes at -5 + 20 - 10 = 5.
		countLabel.setY(eggImage.getY() + eggImage.getHeight() / 2 - countLabel.getTextHeight() / 2);
		
		TexturedShape sshape = sparkles.view;
		sshape.setX(eggImage.getX());
		sshape.setY(eggImage.getY() + eggImage.getHeight() / 2 - sshape.getHeight() / 2);
		
		
		// The widget's size is egg width plus label text width, so the reported width includes the
		// label even while it is hidden.
		setSize(eggImage.getWidth() + stroke + countLabel.getTextWidth(), eggImage.getHeight());
		super.doLayout();
	}
	
	private void onDayChanged(Event e) {
		updateView();
	}

	@Override
	public boolean isActive() {
		return eggHuntEnabled;
	}
	
	@Override
	protected void doStageAdded () {
		EggHuntModel huntModel = getEggHuntModel();
		huntModel.onChange.add(eggsListener);
		// Seeds the cached count before the first change event, so onEggsChanged only reacts to
		// later differences.
		missingEggs = huntModel.findMissingEggsCount();
		if (missingEggs != 0) startTimer();
		updateView();
		
	}
	
	@Override
	protected void doStageRemoved () {
		getEggHuntModel().onChange.remove(eggsListener);
		sparkles.setActive(false);
		timer.stop();
		// Leaving the stage ends any search so the tutorial component is not left resumed.
		if (searching) endSearch();
	}
	private void onEnabledChanged(Event event) {
		updateView();
	}
	private void startTimer() {
		// Cancelling first makes a restart begin a fresh 30000 delay instead of continuing a
		// pending one.
		timer.cancel();
		timer.setDelay(30000);
		timer.start();
	}
	
	private void onTouched() {
		// Only the first tap of a search resumes the tutorial component; later taps just show the
		// hint again.
		if (!searching) beginSearch();
		String hint = getLandscapeHint();
		SystemContext.getInstance().taskRunner.post(() -> {
			return showHintDialog(hint);
		});
		
	}
	
	private Unit showHintDialog(String hint) {
		String title = Strings.get("Idea");
		// A missing hint, when no egg is left to point to, shows ":(" instead.
		String message = hint != null ? hint : ":(";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder
			.setTitle(title)
			.setMessage(message)
			.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
		return null;
	}

	private String getLandscapeHint() {
		String id = app.getView().hud.stage.getLandscape().info.getId();
		return getEggHint(id);
	}

	private void beginSearch() {
		searching = true;
		// Resuming the tutorial component and watching landscape switches are undone together in
		// endSearch.
		TutorialController c = app.getView().hud.getMenu().getRComponent();
		app.getView().hud.stage.onLandscapeChange.add(landscapeListener);
		c.onResume();
		
	}
	
	/**
	 * Switching landscape ends the search, so the next tap starts a new one with the new
	 * landscape's hint.
	 */
	private void onLandscapeChanged(Event e) {
		endSearch();  
		
	}

	private void endSearch() {
		searching = false;
		AbstractHudScreen hud = app.getView().hud;
		// Without a menu endSearch stops after clearing the flag, so the listener removal and
		// tutorial pause below are skipped.
		if (hud.getMenu() == null) return;
		hud.stage.onLandscapeChange.remove(landscapeListener);
		TutorialController c = hud.getMenu().getRComponent();
		c.onPause();	
	}
	
	
	private void showCompletionDialog() {
		String title = Strings.get("Easter egg hunt");
		String message = Strings.get("You have found all the eggs!") + "\n";
		message += Strings.get("Good job.") + "\n";
		boolean dark = YoHost.getInstance().getModel().getRewardState().isActive();
		if (dark) {
			message += "\n" + Strings.get("Your reward") + " - " + Strings.format("No advertising for {0} days", "7");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder
			.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			} 
			});
		
		Dialog dialog = builder.create();
		// Tapping outside does not close this dialog; OK or back does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private void showPlayAgainDialog() {
		String title = Strings.get("Easter egg hunt");
		String message = Strings.get("Play again?");
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder
			.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(Strings.get("Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onPlayAgainConfirmed(dialog, which);
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	private void onPlayAgainConfirmed(DialogInterface dialog, int which) {
		Bundle b = new Bundle();
		b.putString("action", "restart");
		SystemContext.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
		// The restart runs on the app's thread controller and is skipped if the widget was
		// disposed before it ran.
		app.getThreadController().post(() -> {
			if (isDisposed()) return null;
			EggHuntModel eggHuntModel = getEggHuntModel();
			eggHuntModel.restart();
			
			return null;
		});
		
	}
	private EggHuntModel getEggHuntModel() {
		return app.getView().hud.stage.getModel().eggHuntModel;
	}
	
	/**
	 * Returns null when the model has no next missing egg for this landscape, or that egg has no
	 * landscape id; otherwise a localized sentence naming the egg's landscape from its manifest.
	 */
	public String getEggHint(String landscapeId) {
		EggHuntModel egmModel = getEggHuntModel();
			
		Egg missingEgg = egmModel.findNextMissingEgg(landscapeId);
		if (missingEgg == null) {
			return null;
		}
		String id = missingEgg.landscapeId;
		if (id == null) {
			return null;
		}
		
		return Strings.format("Look for eggs in {0} landscape", Strings.get(LandscapeInfoCollection.geti().get(id).getManifest().getName()));
	}
	
	
}
