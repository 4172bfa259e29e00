/*
 * Shows a holiday icon, with a day count above it, in the days just before a holiday. The target
 * date is December 24, or December 31 for CIS locations. It is recalculated when the day changes
 * or the moment model reports a full change. A static flag forces it to show.
 */
package app.worldcup;

import java.util.Calendar;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.MillisCalendar;
import rs.lib.view.SignalSlots;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.color2.ColorTransform;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.time.DateUtil;
import rs.lib.time.IsoDates;

import yo.app.AppCore;
import yo.lib.gl.GlobalAssets;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class HolidayCountdown extends WorldCupItem {
	private TextField countdownLabel;
	/**
	 * Icon size in pixels, derived from the label's text height.
	 */
	private float targetSize;
	public static boolean alwaysVisible;
	
	private EventListener<Event> momentListener = (event) -> {
		onMomentChanged((Event)event);
	};
	
	private AppCore app;
	private EventListener<Event> dayListener = (event) -> {
		onDayChanged((Event)event);
	};
	
	private TexturedShape holyImage;
	private boolean active = false;
	
	public HolidayCountdown(AppCore app) {
		this.app = app;
		SpriteTree atlas = GlobalAssets.getInstance().spriteTree;
		holyImage = new TexturedShape(atlas.getTexture("holy"));
		addChild(holyImage);
		
		
		SignalSlots slots = app.getView().hud.getStage().getResourceManager().getOwner();
		TextField tf = new TextField(slots.getThirdSlot());
		tf.setText("?");
		tf.alignment = 0;
		ColorTransform trans = new ColorTransform(0x888888, 0.8f);
		trans.thickness = 2;
		trans.softness = 2;
		tf.setShadowTransform(trans);
		addChild(tf);
		countdownLabel = tf;
		
		targetSize = countdownLabel.getTextHeight() * 0.89f;
		// Scales the image so that 80% of its height equals targetSize: with text height 30
		// (target 26.7) and an image 40 high, scale is 26.7 / 32 ≈ 0.83.
		float scale = targetSize / (holyImage.getHeight() * 0.8f);
		holyImage.setScaleX(scale);
		holyImage.setScaleY(scale);
		
		MomentModel momentModel = app.getModel().getMomentModel();
		momentModel.onChange.add(momentListener);
		momentModel.day.onChange.add(dayListener);
		
		updateCountdown();
	}
	
	@Override
	protected void doDispose() {
		MomentModel momentModel = app.getModel().getMomentModel();
		momentModel.day.onChange.remove(dayListener);
		momentModel.onChange.remove(momentListener);
		super.doDispose();
	}
	
	private void onMomentChanged(Event event) {
		MomentModelDelta delta = (MomentModelDelta)((SignalEvent)event).data;
		// Only full deltas trigger a recount; partial moment changes are ignored.
		if (delta.all) updateCountdown();
	}
	
	@Override
	protected void doLayout() {
		holyImage.setX(0);
		holyImage.setY(0);
		// Centres the label on a point 45% across the image and raises it by 20% of the image
		// height above its top.
		countdownLabel.setX(holyImage.getWidth() * 0.45f - countdownLabel.getTextWidth() / 2);
		countdownLabel.setY(-holyImage.getHeight() * 0.2f);
		
		setSize(holyImage.getWidth(), holyImage.getHeight());
	}
	
	private void onDayChanged(Event e) {
		updateCountdown();
	}
	
	private void updateCountdown() {
		MomentModel momentModel = app.getModel().getMomentModel();
		float tz = momentModel.moment.getTimeZone();
		long now = DateUtil.nowPlusHours(tz);
		// With alwaysVisible the moment's local time replaces the real time, so a time chosen in
		// the app drives the count.
		if (alwaysVisible) now = momentModel.moment.getLocalTimeMs();
		
		MillisCalendar c = IsoDates.getCalendar();
		c.clear();
		// The calendar is seeded from the current time so the target date keeps this year.
		c.setMillis(DateUtil.nowPlusHours(tz));
		
		// Christmas
		c.setField(Calendar.MONTH, Calendar.DECEMBER);
		c.setField(Calendar.DAY_OF_MONTH, 24);
		
		if (momentModel.location.getInfo().isCis()) {
			// December 31 for CIS countries
			c.setField(Calendar.MONTH, Calendar.DECEMBER);
			c.setField(Calendar.DAY_OF_MONTH, 31);
		}
		
		// Days from now to the target date as computed by dayDifference.
		long days = DateUtil.dayDifference(c.getMillis(), now);
		
		// The icon shows from day -1 to day 7; the label only from day 1 to 7, so on days 0 and -1
		// the icon shows alone. For example days = 3 shows both with "3", and days = -2 hides
		// both.
		boolean visible = (days >= -1 && days <= 7) || alwaysVisible;
		// Active follows the icon's visibility, which isActive reports.
		active = visible;
		holyImage.setVisible(visible);
		
		visible = (days > 0 && days <= 7) || alwaysVisible;
		countdownLabel.setVisible(visible);
		
		if (visible) countdownLabel.setText(days + "");
		invalidate();
	}



	@Override
	public boolean isActive() {
		return active;
	}
	
}
