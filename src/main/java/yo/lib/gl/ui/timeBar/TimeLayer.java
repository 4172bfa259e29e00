/*
 * Lays out the time bar's hour scale on each layout pass. It sizes the background stripe to the
 * control, picks an hour step from the width of one hour, and places pooled text labels at the
 * hours of that step. It then places a thin white mark at the current time. Times come from the
 * TimeBar host's Moment, are turned into x by its getXForTime and are mirrored by its rtl. Labels
 * are only ever hidden, never removed.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import rs.lib.SystemContext;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.Control;
import rs.lib.gl.sprite.SlicedSprite;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.text.TextField;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;

/**
 * The hour scale of the time bar: a stripe with the labels of the hours along it, as many as fit
 * side by side, and a mark at the current time while another time is selected.
 */
public class TimeLayer extends Control {
	private static final long HOUR_MS = 3600000L;
	/**
	 * Each step divides 24, so the labelled hours fall on the same clock hours every day.
	 */
	private static final int[] HOUR_STEPS = {1, 2, 3, 4, 6, 12, 24};

	/**
	 * Read only when a label is created, so it must be set before the first layout; changing it
	 * later leaves existing labels as they are.
	 */
	public TextFormat fontStyle;

	private final TimeBar myHost;
	private final DisplayObjectContainer myTxtContainer = new DisplayObjectContainer();
	private final ArrayList<TextField> myLabels = new ArrayList<>();
	private final ColorQuad myLiveMark = new ColorQuad();
	private SlicedSprite myStripe;

	public TimeLayer(TimeBar host) {
		myHost = host;
		name = "timeLayer";
		addChild(myTxtContainer);
		myLiveMark.setColor(0xffffff);
		myLiveMark.setVisible(false);
		addChild(myLiveMark);
	}

	public void setStripe(SlicedSprite stripe) {
		if (myStripe != null) removeChild(myStripe);
		myStripe = stripe;
		// Index 0 keeps the stripe under the label container and the live mark.
		if (stripe != null) addChildAt(stripe, 0);
		invalidate();
	}

	public DisplayObject getTxtContainer() {
		return myTxtContainer;
	}

	public void invalidateLiveMark() {
		invalidate();
	}

	@Override
	protected void doLayout() {
		float scale = getStage().getResourceManager().getScaleFactor();
		float w = getWidth();
		float h = getHeight();
		if (myStripe != null) {
			myStripe.setX(0);
			DisplayUtil.INSTANCE.setSize(myStripe, w, h);
		}
		layoutLabels(scale, h);
		layoutLiveMark(scale, h);
	}

	/**
	 * Labels stand on whole hours, every 1, 2, 3, 4, 6, 12 or 24 hours, the smallest step at
	 * which two labels do not touch.
	 */
	private void layoutLabels(float scale, float h) {
		Moment moment = myHost.getMoment();
		long dayStart = moment.getLocalDayStart();
		// For today the scale starts at now; otherwise it starts at the start of the shown day.
		long start = moment.isAtCachedDayStart() ? DateUtil.nowPlusHours(moment.getTimeZone()) : dayStart;
		long end = dayStart + (myHost.isTomorrowVisible() && moment.isAtCachedDayStart() ? 48 : 24) * HOUR_MS;
		// The next whole hour strictly after start: a start of 10:30 and a start of 10:00 both
		// give 11:00.
		long firstHour = (start / HOUR_MS + 1) * HOUR_MS;

		// Label 0 is borrowed to measure the noon label. The placing loop overwrites it, or the
		// hiding loop hides it when no label is placed.
		TextField sample = requestLabel(0);
		sample.setText(SystemContext.getInstance().getClock().formatHour(dayStart + 12 * HOUR_MS));
		float labelSpace = sample.getTextWidth() + 8 * scale;
		float hourWidth = Math.abs(myHost.getXForTime(firstHour + HOUR_MS) - myHost.getXForTime(firstHour));
		// Defaults to 24, so a bar too narrow for any step still labels once a day. For example,
		// labelSpace 50 and hourWidth 20 skip steps 1 and 2 (20, 40) and pick 3 (60).
		int step = HOUR_STEPS[HOUR_STEPS.length - 1];
		for (int candidate : HOUR_STEPS) {
			if (candidate * hourWidth >= labelSpace) {
				step = candidate;
				break;
			}
		}

		int count = 0;
		float maxX = getWidth() - myHost.sideMargin / 2;
		for (long t = firstHour; t < end; t += HOUR_MS) {
			if (DateUtil.hourOf(t) % step != 0) continue;
			float x = myHost.getXForTime(t);
			// The first hour past maxX ends the loop; later hours are not tried.
			if (x > maxX) break;
			TextField txt = requestLabel(count++);
			txt.setText(SystemContext.getInstance().getClock().formatHour(t));
			// Centred on the hour's x after rtl mirroring, then floored to a whole pixel.
			txt.setX((float) Math.floor(myHost.rtl(x) - txt.getTextWidth() / 2));
			txt.setY((float) Math.floor(h / 2 - txt.getTextHeight() / 2));
			txt.setVisible(true);
		}
		// Labels left over from a pass that placed more are hidden, not removed.
		for (int i = count; i < myLabels.size(); i++) {
			myLabels.get(i).setVisible(false);
		}
	}

	private TextField requestLabel(int index) {
		// Grows the pool up to the index, adding each new label to the text container hidden.
		while (myLabels.size() <= index) {
			TextField txt = new TextField(fontStyle);
			txt.setVisible(false);
			myLabels.add(txt);
			myTxtContainer.addChild(txt);
		}
		return myLabels.get(index);
	}

	/**
	 * The mark stands at the current time while the bar shows today and another time is selected.
	 */
	private void layoutLiveMark(float scale, float h) {
		Moment moment = myHost.getMoment();
		// While the selected time is live, the mark is hidden even on today.
		boolean visible = !moment.isLive() && moment.isAtCachedDayStart();
		myLiveMark.setVisible(visible);
		if (!visible) return;
		float markWidth = 2 * scale;
		float x = myHost.getXForTime(DateUtil.nowPlusHours(moment.getTimeZone()));
		myLiveMark.setSize(markWidth, h);
		myLiveMark.setX((float) Math.floor(myHost.rtl(x) - markWidth / 2));
		myLiveMark.setY(0);
	}
}
