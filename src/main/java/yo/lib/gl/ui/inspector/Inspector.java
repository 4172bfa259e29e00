/*
 * Shows a moment's weather on pages that sit side by side and are swiped sideways, with a crumb
 * bar marking the current page. The subclass creates the pages once, in doInit. They are refilled
 * through update when the moment model or the weather units change, and recoloured through
 * onSchemeChanged when the scheme changes; these listeners are hooked only while the inspector is
 * on the stage. The slide controller moves the page container while the finger drags and, when the
 * swipe ends, reports a page index that drives the crumb bar and onPageChange. doLayout sizes the
 * pages to the inspector width and tells the controller how far it may slide.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SlideController;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.Platform;
import rs.lib.units.WeatherPrefs;
import rs.lib.view.StageView;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * The weather of a moment in detail, on pages that are swiped sideways, with a crumb bar that
 * tells the page. Subclasses build the pages in doInit (the theme has set the fonts by then) and
 * refresh them in updatePages.
 */
public abstract class Inspector extends Control {
	public TextFormat fontStyle;
	public TextFormat smallFontStyle;
	public TextFormat temperatureFontStyle;
	/**
	 * A background, set by the theme for inspectors styled "background".
	 */
	public DisplayObjectContainer skin;
	/**
	 * Dispatched with no data, and only when a swipe ends on a different page than before.
	 */
	public Signal<Event> onPageChange = new Signal<>();
	/**
	 * Whether the pages are clipped to the inspector, so that swiped pages do not show beside it.
	 */
	public boolean allowClip = true;

	protected final MomentModel myMomentModel;
	/**
	 * Filled by createPages during doInit; the list order is the page order, with page i at x = i
	 * times the width.
	 */
	protected final ArrayList<Control> myPages = new ArrayList<>();
	private final DisplayObjectContainer myPageContainer = new DisplayObjectContainer();
	private final SlideController mySwipeController = new SlideController();
	private CrumbBar myCrumbBar;
	private boolean myIsCrumbBarVisible = true;
	/**
	 * Index of the page the last finished swipe settled on; the crumb bar and onPageChange follow
	 * it.
	 */
	private int myPageIndex = 0;

	/**
	 * Only deltas that touch everything, the weather, the day or the moment refresh the pages;
	 * other deltas are ignored.
	 */
	private final EventListener<Event> onMomentModelChange = e -> {
		MomentModelDelta delta = (MomentModelDelta) ((SignalEvent) e).data;
		if (delta.all || delta.weather || delta.day || delta.moment) update();
	};
	/**
	 * Units changes are posted to the thread controller rather than handled at once, so the
	 * inspector may already be disposed when the task runs, hence the check.
	 */
	private final EventListener<Event> onUnitsChange = e -> getThreadController().post(() -> {
		if (!isDisposed()) update();
		return null;
	});
	private final EventListener<Event> onSchemeChange = e -> onSchemeChanged();
	/**
	 * The position is floored to whole pixels, so the pages never sit at fractional offsets.
	 */
	private final EventListener<Event> onSwipeMove = e -> myPageContainer.setX((float) Math.floor(mySwipeController.getPosition()));
	private final EventListener<Event> onSwipeFinish = e -> {
		// The controller's state count is the page count, so its state is the page index.
		int index = mySwipeController.getState();
		if (index == myPageIndex) return;
		myPageIndex = index;
		if (myCrumbBar != null) myCrumbBar.setSelectedIndex(index);
		onPageChange.dispatch(null);
	};

	public Inspector(MomentModel momentModel) {
		myMomentModel = momentModel;
		setInteractive(true);
		addChild(myPageContainer);
		mySwipeController.onMove.add(onSwipeMove);
		mySwipeController.onFinish.add(onSwipeFinish);
	}

	@Override
	protected void doInit() {
		// Index 0 puts the skin behind the page container that the constructor added.
		if (skin != null) addChildAt(skin, 0);
		createPages();
		for (int i = 0; i < myPages.size(); i++) {
			myPageContainer.addChild(myPages.get(i));
		}
		myCrumbBar = new CrumbBar();
		// the theme gives the crumb textures in init
		myCrumbBar.init();
		myCrumbBar.setCount(myPages.size());
		// A single page needs no crumbs, so the bar stays hidden then even when it is asked for.
		myCrumbBar.setVisible(myIsCrumbBarVisible && myPages.size() > 1);
		addChild(myCrumbBar);
		// Set after createPages, so the controller has exactly as many states as there are pages.
		mySwipeController.setStateCount(myPages.size());
		mySwipeController.attach(this);
	}

	/**
	 * Adds the pages to myPages.
	 */
	protected abstract void createPages();

	/**
	 * Shows the weather of the moment on the pages.
	 */
	protected abstract void updatePages();

	protected abstract void onSchemeChanged();

	@Override
	protected void doDispose() {
		mySwipeController.detach();
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		getStage().getResourceManager().getChanged().add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		WeatherPrefs.getInstance().onChange.add(onUnitsChange);
		// Refreshed on joining, because changes made while off the stage were not heard.
		update();
	}

	@Override
	protected void doStageRemoved() {
		// Mirrors doStageAdded: the same three listeners are removed before the base class leaves
		// the stage.
		getStage().getResourceManager().getChanged().remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		WeatherPrefs.getInstance().onChange.remove(onUnitsChange);
		super.doStageRemoved();
	}

	private void update() {
		updatePages();
		invalidate();
	}

	/**
	 * Pages are as wide as the inspector and stand side by side; the inspector is as high as its
	 * highest page, plus the crumb bar.
	 */
	@Override
	protected void doLayout() {
		float scale = getScale();
		float w = getWidth();
		float h = 0;
		for (int i = 0; i < myPages.size(); i++) {
			Control page = myPages.get(i);
			page.setWidth(w);
			page.validate();
			page.setX(i * w);
			h = Math.max(h, page.getHeight());
		}
		// The crumb bar is centred under the tallest page. For example, width 300 and bar width 41
		// give x = floor(150 - 20.5) = 129. A gap of 4 scaled pixels is added below the bar.
		if (myCrumbBar.isVisible()) {
			myCrumbBar.validate();
			myCrumbBar.setX((float) Math.floor(w / 2 - myCrumbBar.getWidth() / 2));
			myCrumbBar.setY(h);
			h += myCrumbBar.getHeight() + 4 * scale;
		}
		setSizeInternal(w, h, false);
		if (skin != null) DisplayUtil.INSTANCE.setSize(skin, w, h);
		if (allowClip) setClipRect(new Rectangle(0, 0, w, h));
		// The controller may slide across every page but the first. With 3 pages 300 wide it goes
		// up to 600, and the snap offset is a quarter page, 75.
		mySwipeController.setMaxOffset(w * (myPages.size() - 1));
		mySwipeController.setSnapOffset(w / 4);
		mySwipeController.update();
	}

	public SlideController getSwipeController() {
		return mySwipeController;
	}

	/**
	 * The scale of the stage this inspector is built for; pages are built before they join it.
	 */
	protected float getScale() {
		return Platform.Companion.getCurrentStage().getResourceManager().getScaleFactor();
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public TimeLabel getTimeLabel() {
		// The base inspector has no time label; PhoneInspector returns its own.
		return null;
	}

	public void setCrumbBarVisible(boolean value) {
		// The flag is stored even before doInit, so the bar created there honours it.
		if (myIsCrumbBarVisible == value) return;
		myIsCrumbBarVisible = value;
		if (myCrumbBar != null) myCrumbBar.setVisible(value && myPages.size() > 1);
		invalidate();
	}

	public int getTextColor() {
		// Colour and alpha are read from the stage's resource manager through getStage();
		// PhoneInspector overrides both.
		StageView view = getStage().getResourceManager();
		return view.getIntParam("color");
	}

	public float getTextAlpha() {
		StageView view = getStage().getResourceManager();
		return view.getFloatParam("alpha");
	}
}
