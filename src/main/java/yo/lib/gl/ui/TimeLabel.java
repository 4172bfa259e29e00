/*
 * Renders a moment's local time as separate hour, colon and minute text fields, plus an optional
 * lowercase am/pm field and an optional date line at the bottom of the block. The fields are
 * created on the first stage add. update fills them from the clock format and the moment, then
 * lays them out around the colon. While the moment is live and column animation is on, a
 * one-second timer refreshes the text and re-evaluates the colon each tick. A second timer at
 * about 60 ticks per second spins the colon during the last second of a minute. Theme color, alpha
 * and text styles come from the stage's resource manager.
 */
package yo.lib.gl.ui;

import java.util.Locale;
import java.util.Vector;

import rs.lib.gl.control.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.SignalSlots;
import rs.lib.view.StageView;
import rs.lib.stage.text.TextFormat;
import rs.lib.util3.DebugFlags;
import rs.lib.DebugLog;
import rs.lib.texture.text.TextField;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.TexturedShape;
import rs.lib.SystemContext;
import rs.lib.time.Moment;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeText;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.core.time.Timer;
import rs.lib.color2.ColorTransform;

public class TimeLabel extends Control {

	/**
	 * With this style the am/pm field sits beside the minutes but its width is left out of
	 * centering; with EXPAND the whole group including am/pm is centered.
	 */
	public static int AMPM_STYLE_APPEND = 1;
	public static int AMPM_STYLE_EXPAND = 0;
	private static boolean SHOW_DEBUG_QUAD = false;
	private Timer myTickTimer;
	private EventListener<Event> tick = (Event e)-> {
		update();
		validateTickTimer();
	};
	private EventListener<Event> tickAnimate = new EventListener<Event>() {
		public void onEvent (Event e) {
			// Seconds since the spin started, mapped to one full turn per second, e.g. 250 ms
			// gives a rotation of π/2.
			double t = (System.currentTimeMillis() - myAnimateStartMs) / 1000.0f;
			float r = (float)(t * Math.PI * 2);
			myColumnTxt.setRotation(r);
		}
	};
	private Timer myTimer;
	private long myAnimateStartMs;
	private EventListener<Event> onTimeFormatChange = (Event e)->update();
	private EventListener<Event> onDebugGmtChange = (Event e)-> {
		getThreadController().post(()-> {
			update();
			return null;
		});
	};
	private EventListener<Event> onMomentChange = (Event event)-> {
		update();
		validateTickTimer();
	};
	private EventListener<Event> onSchemeChange = (Event e)-> {
		updateTextColor();
	};
	
	public boolean showAmpm = true;
	public int ampmStyle = AMPM_STYLE_EXPAND;
	private boolean myIsDateVisible = false;
	private boolean myIsMediumTimeSize = false;
	private boolean myAnimateColumn = true;

	private Moment myMoment;
	private TextField myDateTxt;
	private ColorQuad myDebugQuad;
	private TextField myLeftTxt;
	private TextField myColumnTxt;
	private TextField myRightTxt;
	private TextField myAmpmTxt;

	public TimeLabel (Moment myMoment) {
		super();
		this.myMoment = myMoment;
		// The per-second timer exists from construction, while the animation timer is made in
		// doInit.
		myTickTimer = new Timer(1000);
	}

	protected void doInit () {
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad = new ColorQuad();
			myDebugQuad.setColor(0xffff0000);
			addChild(myDebugQuad);
		}
		myTimer = new Timer(1000 / 60);
		myTimer.getEventDispatcher().add(tickAnimate);
	}
	
	protected void doStageAdded () {
		super.doStageAdded();
		StageView view = getStage().getResourceManager();
		view.getChanged().add(onSchemeChange);
		myTickTimer.getEventDispatcher().add(tick);
		myMoment.eventDispatcher.add(onMomentChange);
		SystemContext.getInstance().pendingQueue.add(onTimeFormatChange);
		if (DebugFlags.enabled) DateUtil.timeChangeDispatcher.add(onDebugGmtChange);
		
		// Fields are built only on the first stage add; later adds just reapply the styles chosen
		// by the current date and size flags.
		if (myLeftTxt == null) {
			SignalSlots t = view.getOwner();
			TextFormat styleNorm = t.getThirdSlot();
			TextFormat styleSmallAmpm = t.getFourthSlot();
			if (myIsDateVisible && myIsMediumTimeSize) {
				styleNorm = t.getSecondSlot();
				styleSmallAmpm = styleNorm;
			}
			TextField txt = new TextField(styleNorm);
			addChild(txt);
			myLeftTxt = txt;
			txt = new TextField(styleNorm);
			addChild(txt);
			myColumnTxt = txt;
			myColumnTxt.setText(":");
			txt = new TextField(styleNorm);
			addChild(txt);
			myRightTxt = txt;
			txt = new TextField(styleSmallAmpm);
			addChild(txt);
			myAmpmTxt = txt;
		} else {
			updateFontStyles();
		}
		// Must follow field creation, since it sets the colon's visibility through updateColumn.
		validateTickTimer();
		update();
	}

	protected void doStageRemoved () {
		StageView view = getStage().getResourceManager();
		view.getChanged().remove(onSchemeChange);
		// Both timers are stopped so neither keeps firing while off stage.
		myTickTimer.stop();
		myTimer.stop();
		myTickTimer.getEventDispatcher().remove(tick);
		myMoment.eventDispatcher.remove(onMomentChange);
		SystemContext.getInstance().pendingQueue.remove(onTimeFormatChange);
		if (DebugFlags.enabled) DateUtil.timeChangeDispatcher.remove(onDebugGmtChange);
		super.doStageRemoved();
	}

	// the colon is hidden on odd seconds and spins during the last second of a minute
	private void updateColumn (int second, boolean v) {
		// A false v is forced true on even seconds; validateTickTimer passes true whenever ticking
		// is off, which keeps the colon steady.
		v = second % 2 == 0 || v;
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		myTimer.stop();
		if (!v) {
			// On odd second 59 the colon stays visible and spins via the animation timer; on other
			// odd seconds it is hidden.
			if (second == 59) {
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			} else {
				myColumnTxt.setVisible(false);
			}
		}
	}

	private void validateTickTimer () {
		// Stops before deciding, so the tick listener re-arms the timer on every tick.
		myTickTimer.stop();
		boolean tick = myMoment.isLive() && myAnimateColumn; 
		// Example: local time 125,300 ms gives 125,300 % 60,000 = 5,300, then 5,300 / 1000 = 5.
		int currentSecond = (int)Math.floor(myMoment.getCurrentLocalTime() % 60000 / 1000);
		updateColumn(currentSecond, !tick);
		if (!tick) return;
		myTickTimer.start();
	}

	public void update () {
		TimeFormat clock = SystemContext.getInstance().getClock();
		long localTime = myMoment.getLocalNow();
		myLeftTxt.setText(clock.formatHour(localTime));
		// Example: 125,300 ms is 2 whole minutes, % 60 keeps 2, shown as "02".
		int minute = (int)(Math.floor(localTime / 60000) % 60);
		myRightTxt.setText(TimeText.padTwoDigits(minute));
		String ampm = "";
		boolean isAmpmVisible = false;
		if (showAmpm) {
			ampm = clock.getAmPm(localTime);
			// An empty am/pm string, as from a 24-hour clock, hides the field.
			isAmpmVisible = !"".equals(ampm);
			if (isAmpmVisible) myAmpmTxt.setText(ampm.toLowerCase(Locale.getDefault()));
		}
		myAmpmTxt.setVisible(isAmpmVisible);
		
		if (myIsDateVisible) {
			// Created lazily with the first text style and then kept; it is only hidden when the
			// date is turned off.
			if (myDateTxt == null) {
				StageView view = getStage().getResourceManager();
				TextFormat style = view.getOwner().getFirstSlot();
				myDateTxt = new TextField(style);
				addChild(myDateTxt);
			}
			
			String order = Strings.getLanguage(Strings.getLocale());
			
			String day = "" + DateUtil.dayOfMonth(localTime);

			int monthIndex = DateUtil.monthOf(localTime);
			String month = (String)DateNames.getShortMonthNames().get(monthIndex);
			
			// dayOfWeek is reduced by one to index the two-letter names, so it is treated as
			// starting at 1, while monthOf indexes the month names directly.
			String date = TimeText.formatDateParts((String)DateNames.getTwoLetterDayNames().get(DateUtil.dayOfWeek(localTime) - 1), month, day, order);

			myDateTxt.setText(date);
		}
		if (myDateTxt != null) myDateTxt.setVisible(myIsDateVisible);

		updateTextColor();
		invalidate();
		validate();
	}
	
	private void updateTextColor () {
		StageView view = getStage().getResourceManager();
		
		int c = view.getIntParam("color");
		// A color parameter equal to 0xffffffff leaves the current colors unchanged, as does a NaN
		// alpha below.
		if (c != 0xffffffff) {
			myLeftTxt.setColor(c);
			myColumnTxt.setColor(c);
			myRightTxt.setColor(c);
			myAmpmTxt.setColor(c);
			if (myDateTxt != null) myDateTxt.setColor(c);
		}
		
		float a = view.getFloatParam("alpha");
		if (!Float.isNaN(a)) {
			myLeftTxt.setAlpha(a);
			myColumnTxt.setAlpha(a);
			myRightTxt.setAlpha(a);
			myAmpmTxt.setAlpha(a);
			if (myDateTxt != null) myDateTxt.setAlpha(a);
		}
	}

	protected void doLayout () {
		if (SHOW_DEBUG_QUAD) myDebugQuad.setSize(200, getHeight());
		
		if (getStage() == null) return;

		// y ends up as the content height (time line plus any date line), while h becomes the
		// explicit height when one is set, so the content is centered within h.
		int h = 0;
		int y = 0;
		h = (int)myLeftTxt.getTextHeight();
		if (myIsDateVisible) h += myDateTxt.getTextHeight();
		y += h;
		if (!Float.isNaN(explicitHeight)) {
			h = (int)explicitHeight;
		}
		
		TextField ctxt = myColumnTxt;
		
		float ampmWidth = 0;
		if (myAmpmTxt.isVisible() && ampmStyle == AMPM_STYLE_EXPAND) ampmWidth = myAmpmTxt.getTextWidth();
		// All spacing scales with the colon's text height; a height of 102 gives a unit of 2, a
		// gap of 8 and a colon-to-digit spacing of 10.
		float baseUnit = ctxt.getTextHeight() / 51;
		float gap = baseUnit * 4;
		float dx = baseUnit * 5;
		float x;
		// Example: width 300, am/pm width 40 and gap 8 give x = 126, shifting the colon left so
		// the time and am/pm are centered together.
		if (ampmStyle == AMPM_STYLE_EXPAND) x = (actualWidth - ampmWidth - gap) / 2;
		else x = actualWidth / 2;
		// The colon's pivot is placed near its center so setRotation spins it in place.
		ctxt.setPivotX((float)Math.floor(baseUnit * 1 + ctxt.getTextWidth() / 2));
		ctxt.setPivotY((float)Math.floor(ctxt.getTextHeight() / 2 + gap));
		float y1 = h / 2f - y / 2 + myLeftTxt.getTextHeight() / 2;
		ctxt.setX((float)Math.floor(x));
		ctxt.setY((float)Math.floor(y1));
		
		ctxt = myLeftTxt;
		// The hour's right edge ends dx before the colon's left half-width, and the minutes start
		// dx after its right half.
		ctxt.setX((float)Math.floor(x - ctxt.getTextWidth() - myColumnTxt.getTextWidth() / 2 - dx));
		ctxt.setY((float)Math.floor(y1));
		ctxt.setPivotY((float)Math.floor(myColumnTxt.getTextHeight() / 2));
		ctxt = myRightTxt;
		ctxt.setX((float)Math.floor(x + myColumnTxt.getTextWidth() / 2 + dx));
		ctxt.setY((float)Math.floor(y1));
		ctxt.setPivotY((float)Math.floor(myColumnTxt.getTextHeight() / 2));

		ctxt = myAmpmTxt;
		float ama = myAmpmTxt.getTextHeight();
		Vector<TexturedShape> glyphs = ctxt.getGlyphs();
		if (glyphs.size() != 0) {
			TexturedShape shape = glyphs.get(0);
			float cy = shape.getY();
			float bheight = shape.getHeight();
		}
		float ampmy = 0;
		// The am/pm field follows the minutes after one gap; its y uses integer halves of h and y
		// and drops two units unless the medium size is on.
		ctxt.setX((int)Math.floor(myRightTxt.getX() + myRightTxt.getTextWidth() + gap));
		ampmy = h / 2 - y / 2;
		if (!myIsMediumTimeSize) ampmy += baseUnit * 2;
		ctxt.setY((int)ampmy);
		
		if (myIsDateVisible) {
			myDateTxt.setX(getWidth()/2 - myDateTxt.getTextWidth() / 2);
			// Bottom-aligns the date with the lower edge of the centered content block.
			myDateTxt.setY(h/2 + y/2 - myDateTxt.getTextHeight());
		}
		// Without an explicit height, the control's height follows the content height.
		if (Float.isNaN(explicitHeight)) setSizeInternal(actualWidth, y, false);
	}

	public int getMaxHeight () {
		return (int)myLeftTxt.getTextHeight();
	}
	
	public void setShadow (ColorTransform b) {
		// The date field gets no shadow.
		myLeftTxt.setShadowTransform(b);
		myColumnTxt.setShadowTransform(b);
		myRightTxt.setShadowTransform(b);
		myAmpmTxt.setShadowTransform(b);
	}

	public void setAnimateColumn (boolean v) {
		if (myAnimateColumn == v) return;
		myAnimateColumn = v;
		validateTickTimer();
	}

	public boolean isAnimateColumn () {
		return myAnimateColumn;
	}

	public void setDateVisible (boolean v) {
		if (myIsDateVisible == v) return;
		myIsDateVisible = v;
		// Off stage only the flag is stored; the next stage add applies the matching styles.
		if (getStage() == null) return;
		updateFontStyles();
		update();
	}
	
	public void setMediumTimeSize (boolean v) {
		if (myIsMediumTimeSize == v) return;
		myIsMediumTimeSize = v;
		if (getStage() == null) return;
		updateFontStyles();
		update();
	}

	private void updateFontStyles () {
		StageView view = getStage().getResourceManager();
		SignalSlots t = view.getOwner();
		TextFormat styleNorm = t.getThirdSlot();
		TextFormat styleSmallAmpm = t.getFourthSlot();
		// Date plus medium size uses the second slot for every field, am/pm included; otherwise
		// digits use the third slot and am/pm the fourth.
		if (myIsDateVisible && myIsMediumTimeSize) {
			styleNorm = t.getSecondSlot();
			styleSmallAmpm = styleNorm;
		}
		myLeftTxt.setStyle(styleNorm);
		myColumnTxt.setStyle(styleNorm);
		myRightTxt.setStyle(styleNorm);
		myAmpmTxt.setStyle(styleSmallAmpm);
	}
}
