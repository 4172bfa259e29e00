/*
 * Draws a horizontal time bar for one location and moment and turns touches and left/right keys
 * into a selected local time on that moment. The constructor builds a content container holding a
 * time layer, a weather layer, a temperature layer and a cursor. doLayout then sizes and stacks
 * them and places the today, tomorrow and midnight-separator skins. getXForTime and getTimeForX
 * are inverse mappings between pixels and milliseconds, and layout, cursor placement and drag
 * handling all go through them. Listeners are attached in doStageAdded and removed in
 * doStageRemoved, and the minute timer runs only while the moment is live.
 */
package yo.lib.gl.ui.timeBar;

import android.view.KeyEvent;
import android.view.MotionEvent;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.view.StageView;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.signal.SignalEvent;
import rs.lib.signal.Signal;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.RsKeyEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.RsMotionEvent;
import rs.lib.time.DayChangeMonitor;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;

import yo.lib.gl.GlobalAssets;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends Control {
    /**
     * One key press moves the selection by 30 minutes, and a repeated (held) key moves it by 60
     * minutes.
     */
    private static final long KEY_PRESS_DELTA_MS = 30 * 60 * 1000;
    private static final long KEY_SCROLL_DELTA_MS = 60 * 60 * 1000;
    private long myCurrentTime;
    private DayChangeMonitor myDateChangeMonitor;
    private long myDragStartLocalMs;
    private Point2 myDragStartPoint;
    private SkinnedButton myLimitedButton;
    private DisplayObject myMidnightSeparator;
    private HighlightSkin mySeparatorSkin;
    private DisplayObject mySkin;
    private HighlightSkin myTodaySkin;
    private float myTomorrowGapWidth;
    private HighlightSkin myTomorrowSkin;
    /**
     * Marks the event handled only while no horizontal drag is in progress, then sends down, move
     * and up to the three touch handlers.
     */
    private EventListener<Event> onMotionSignal = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            RsMotionEvent te = (RsMotionEvent) e;
            if (!TimeBar.this.myIsDragged) {
                te.handled = true;
            }
            if (te.isDown()) {
                TimeBar.this.onTouchBegan(te);
            } else if (te.isMove()) {
                TimeBar.this.onMove(te);
            } else if (te.isUp()) {
                TimeBar.this.onTouchEnd(te);
            }
        }
    };
    private EventListener<Event> onSchemeChange = e -> updateColor();
    /**
     * Guarded on the stage because updateCursor reads the stage's resource manager; once a minute
     * it re-places the cursor and redraws all layers.
     */
    private EventListener<Event> onMinuteTick = e -> {
        if (getStage() == null) {
            return;
        }
        updateCursor();
        invalidateAll();
    };
    private EventListener<Event> onMomentChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TimeBar.this.myTimeLayer.invalidateLiveMark();
            TimeBar.this.updateCursor();
        }
    };
    /**
     * Only these delta flags trigger a full redraw; other location changes are ignored here.
     */
    private EventListener<Event> onLocationChange = e -> {
        LocationDelta delta = (LocationDelta) ((SignalEvent) e).data;
        if (delta.all || delta.weather != null || delta.home || delta.switched || delta.info) {
            invalidateAll();
        }
    };
    /**
     * A new calendar day moves the day start, so the cached day start is reset before the final
     * full invalidate recomputes positions.
     */
    private EventListener<Event> onDateChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TimeBar.this.updateCursor();
            TimeBar.this.myTimeLayer.invalidate();
            TimeBar.this.myTemperatureLayer.invalidate();
            TimeBar.this.myWeatherLayer.invalidate();
            TimeBar.this.myMoment.resetDayStart();
            TimeBar.this.invalidateAll();
        }
    };
    /**
     * Posted to the control's thread controller so the reset runs there, not on the dispatcher's
     * thread; the lambda returns null to satisfy its value-returning signature.
     */
    private EventListener<Event> onDebugGmtChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            TimeBar.this.getThreadController().post(() -> {
                TimeBar.this.myMoment.resetDayStart();
                TimeBar.this.updateCursor();
                TimeBar.this.myTimeLayer.invalidateLiveMark();
                return null;
            });
        }
    };
    /**
     * Attached to the stage's frame signal only while focus is inside this bar, as managed by
     * updateFocusKeyListener.
     */
    private EventListener<Event> onKey = e -> {
        RsKeyEvent re = (RsKeyEvent) e;
        int code = re.getKeyEvent().getKeyCode();
        int action = re.getKeyEvent().getAction();
        // key down or repeated key, left / right arrows
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                onLeft(re);
                re.handled = true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                onRight(re);
                re.handled = true;
            }
        }
    };
    /**
     * Hours that at least fill the bar's inner width. Before hour 24 minus this value the rest of
     * today is stretched over the whole bar; from then on each hour gets inner width divided by
     * this value.
     */
    private float myMinimalHoursToFillScreen = 15.0f;
    /**
     * Lower bound for the x where today ends, set to 80 scaled pixels in doLayout, so a nearly
     * finished day still gets some width.
     */
    private float myMinTodayEndX = 0.0f;
    public float gap = 8.0f;
    private float myLight = -1.0f;
    public float sideMargin = 50.0f;
    private boolean myIsDragged = false;
    private boolean myIsVerticalDragged = false;
    /**
     * Pixels per hour captured at touch down. Drags convert dx to hours with this value, so the
     * scale stays fixed during a gesture.
     */
    private float myDragHourToXFactor = 1.0f;
    /**
     * Minus one means no limit; otherwise the day distance from now at which the limited-forecast
     * button is shown.
     */
    private int myLimitedDayCount = -1;
    private boolean myIsFocusKeyListened = false;
    private boolean myIsTomorrowVisible = false;
    private Location myLocation;
    private MomentModel myMomentModel;
    private Moment myMoment;
    private Timer myLiveMinuteTimer;
    private DisplayObjectContainer myContentContainer;
    private DisplayObjectContainer myContent;
    private TimeLayer myTimeLayer;
    private WeatherLayer myWeatherLayer;
    private TemperatureLayer myTemperatureLayer;
    private TimeBarCursor myCursor;
    public Signal onDragFinish;

    /**
     * Layer order inside myContent is time, weather, temperature, cursor. Skins added later at
     * index 0 end up beneath them all.
     */
    public TimeBar(Location location, MomentModel momentModel) {
        name = "TimeBar";
        supportsRtl = true;
        myLocation = location;
        myMomentModel = momentModel;
        myMoment = new Moment();
        setInteractive(true);
        setFocusable(true);
        myLiveMinuteTimer = new Timer(60000);
        myLiveMinuteTimer.getEventDispatcher().add(onMinuteTick);
        myContentContainer = new DisplayObjectContainer();
        myContent = new DisplayObjectContainer();
        myContentContainer.addChild(myContent);
        addChild(myContentContainer);
        myTimeLayer = new TimeLayer(this);
        myContent.addChild(myTimeLayer);
        myWeatherLayer = new WeatherLayer(this);
        myContent.addChild(myWeatherLayer);
        myTemperatureLayer = new TemperatureLayer(this);
        myContent.addChild(myTemperatureLayer);
        myCursor = new TimeBarCursor(this);
        myContent.addChild(myCursor);
        startTouchListening();
        validateMinuteTimer();
        onDragFinish = new Signal<>();
    }

    @Override
    protected void doDispose() {
        if (!myCursor.isDisposed()) {
            myCursor.dispose();
        }
        myCursor = null;
        myLiveMinuteTimer.getEventDispatcher().remove(onMinuteTick);
        myLiveMinuteTimer.stop();
        myLiveMinuteTimer = null;
        stopTouchListening();
        myMoment = null;
        myLocation = null;
    }

    @Override
    protected void doInit() {
        super.doInit();
        getStage().getResourceManager().validate();
        myContent.addChildAt(myTodaySkin, 0);
        myContent.addChildAt(myTomorrowSkin, 0);
        myContent.addChildAt(mySeparatorSkin, 0);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getResourceManager().getChanged().add(onSchemeChange);
        myDateChangeMonitor = new DayChangeMonitor(myMoment);
        myDateChangeMonitor.onChange.add(onDateChange);
        myMoment.eventDispatcher.add(onMomentChange);
        myLocation.onChange.add(onLocationChange);
        if (DebugFlags.gmtDebug) {
            DateUtil.timeChangeDispatcher.add(onDebugGmtChange);
        }
        updateFocusKeyListener();
        updateColor();
        validateMinuteTimer();
    }

    @Override
    protected void doStageRemoved() {
        getStage().getResourceManager().getChanged().remove(onSchemeChange);
        if (myIsFocusKeyListened) {
            getStage().getOnFrameSignal().remove(onKey);
            myIsFocusKeyListened = false;
        }
        myDateChangeMonitor.onChange.remove(onDateChange);
        myDateChangeMonitor.dispose();
        myDateChangeMonitor = null;
        myMoment.eventDispatcher.remove(onMomentChange);
        if (DebugFlags.gmtDebug) {
            DateUtil.timeChangeDispatcher.remove(onDebugGmtChange);
        }
        myLocation.onChange.remove(onLocationChange);
        myLiveMinuteTimer.stop();
        super.doStageRemoved();
    }

    public void startTouchListening() {
        getOnMotion().add(onMotionSignal);
    }

    public void stopTouchListening() {
        getOnMotion().remove(onMotionSignal);
    }

    @Override
    public void invalidateAll() {
        if (myWeatherLayer != null) {
            myWeatherLayer.invalidateAll();
            myTemperatureLayer.invalidateAll();
            myTimeLayer.invalidateAll();
        }
        super.invalidateAll();
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        float scale = getStage().getResourceManager().getScaleFactor();
        myTomorrowGapWidth = 12.0f * scale;
        if (myIsAllInvalid || myIsSizeInvalid) {
            if (mySkin != null) {
                DisplayUtil.INSTANCE.setSize(mySkin, getWidth(), getHeight());
            }
            myMinTodayEndX = 80.0f * scale;

            float topPadding = 2.0f * scale;
            boolean phoneLayout = DeviceConfig.phoneLayout;

            // Weather sits at the top, the time layer at the bottom, and temperature just above
            // the time layer. Each layer's height must be valid before it is positioned, hence
            // validate/apply first.
            myWeatherLayer.setWidth(getWidth());
            myWeatherLayer.validate();
            myWeatherLayer.setX(0.0f);
            myWeatherLayer.setY((float) Math.floor((double) topPadding));

            myTimeLayer.setWidth(getWidth());
            myTimeLayer.validate();
            myTimeLayer.setX(0.0f);
            myTimeLayer.setY((float) Math.floor((double) (getHeight() - myTimeLayer.getHeight())));

            myTemperatureLayer.setWidth(getWidth());
            myTemperatureLayer.apply();
            myTemperatureLayer.setX(0.0f);
            myTemperatureLayer.setY((float) Math.floor((double) ((myTimeLayer.getY() - myTemperatureLayer.getHeight()) + topPadding)));

            long mMs = myMoment.getCurrentLocalTime();
            long hMs = DateUtil.nowPlusHours(myMoment.getTimeZone());
            // the forecast is limited once the selected day is too far from today
            boolean isLimited = true;
            // Limited when a count is set and the selected local time is at least that many days
            // from now. Example: count 3, selected day 3 days ahead, so the limited button is
            // shown.
            if (myLimitedDayCount == -1 || DateUtil.dayDifference(mMs, hMs) < myLimitedDayCount) {
                isLimited = false;
            }
            float midnightX;
            boolean isTomorrowVisible;
            float tomorrowX;
            // Defaults to the full width, truncated, when tomorrow is not shown, so the today skin
            // covers the whole bar.
            float midnightSeparatorVisibleTomorrowWidth = (float) ((int) getWidth());
            mySeparatorSkin.setVisible(false);
            myTomorrowSkin.setVisible((myMoment.isAtCachedDayStart() && myIsTomorrowVisible) ? true : false);
            // The tomorrow area is only laid out when the moment is at its cached day start and
            // tomorrow display is enabled; otherwise any existing separator is hidden.
            if (!myMoment.isAtCachedDayStart() || !myIsTomorrowVisible) {
                if (myMidnightSeparator != null) {
                    myMidnightSeparator.setVisible(false);
                }
            } else {
                if (myMidnightSeparator == null) {
                    myMidnightSeparator = createMidnightSeparator();
                    myContent.addChild(myMidnightSeparator);
                }
                myMidnightSeparator.setVisible(false);
                // Example: width 1000, margin 50, scale 1, hour 20, minimal 15, tomorrow visible.
                // Next midnight maps to 402, so today skin width is 402-50-12 = 340, the separator
                // sits at 346 (centre of the gap) and tomorrow starts at 352.
                midnightX = getXForTime(DateUtil.dayStart(hMs) + 86400000);
                midnightSeparatorVisibleTomorrowWidth = (float) ((int) (midnightX - sideMargin - myTomorrowGapWidth));
                myMidnightSeparator.setX(midnightX - sideMargin - (myTomorrowGapWidth / 2.0f));
                myMidnightSeparator.setY(getHeight());
                mySeparatorSkin.setX(0.0f);
                DisplayUtil.INSTANCE.setSize(mySeparatorSkin, getWidth(), getHeight());
                isTomorrowVisible = midnightX - sideMargin < getWidth();
                myTomorrowSkin.setVisible(isTomorrowVisible);
                tomorrowX = (float) ((int) (midnightX - sideMargin));
                myTomorrowSkin.setX(tomorrowX);
                myTomorrowSkin.setY(topPadding * 2.0f);
                // The tomorrow skin runs 32 scaled pixels past the right edge, beyond the visible
                // bar.
                DisplayUtil.INSTANCE.setSize(myTomorrowSkin, (getWidth() - tomorrowX) + (16.0f * scale * 2.0f), getHeight() - (topPadding * 2.0f));
            }
            DisplayUtil.INSTANCE.setSize(myTodaySkin, midnightSeparatorVisibleTomorrowWidth, getHeight());
            // The button is created lazily on first need and then only shown or hidden. It is
            // centred horizontally and vertically between the bar's top and the bottom of the
            // temperature layer.
            if (isLimited) {
                if (myLimitedButton == null) {
                    myLimitedButton = createLimitedButton();
                    addChild(myLimitedButton);
                }
                myLimitedButton.validate();
                myLimitedButton.setX((getWidth() / 2.0f) - (myLimitedButton.getWidth() / 2.0f));
                myLimitedButton.setY(((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2.0f) - (myLimitedButton.getHeight() / 2.0f));
            }
            if (myLimitedButton != null) {
                myLimitedButton.setVisible(isLimited);
            }
            updateCursor();
        }
    }

    private void updateCursor() {
        // The cursor x is the moment's local time through getXForTime, floored and mirrored for
        // RTL. Its y is one scaled pixel above the time layer's vertical centre.
        float scale = getStage().getResourceManager().getScaleFactor();
        myCursor.setLive(myMoment.isLive());
        myCursor.validate();
        float localX = getXForTime(myMoment.getCurrentLocalTime());
        myCursor.setX(rtl((float) Math.floor((double) localX)));
        myCursor.setY(((float) Math.floor((double) (myTimeLayer.getY() + (myTimeLayer.getHeight() / 2.0f)))) - (1.0f * scale));
    }

    /**
     * Built with touch disabled so the button does not take touches from the bar beneath it.
     */
    private SkinnedButton createLimitedButton() {
        float scale = getStage().getResourceManager().getScaleFactor();
        SkinnedButton button = new SkinnedButton();
        button.setTouchable(false);
        button.name = "yo-transparent-button";
        button.getOrCreateLabel().setText(Strings.get("Weather forecast is limited"));
        TextureAtlas m = GlobalAssets.getInstance().atlas;
        TexturedShape lock = new TexturedShape(m.getTexture("lock"));
        lock.setAlpha(0.2f);
        button.setIcon(lock);
        button.setIconGap(5.0f * scale);
        button.setLabelAlign(SkinnedButton.LEFT_ALIGN);
        return button;
    }

    private void onTouchBegan(RsMotionEvent e) {
        if (!this.supportsRtl || !Strings.rtl) {
        }
        // Each gesture starts with neither drag flag set. Now and the time under the finger are
        // captured so move and end can compare against them.
        this.myIsDragged = false;
        this.myIsVerticalDragged = false;
        Point2 point = new Point2(e.getStageX(), e.getStageY());
        globalToLocal(point, point);
        this.myDragStartPoint = point;
        this.myCurrentTime = DateUtil.nowPlusHours(getMoment().getTimeZone());
        this.myDragStartLocalMs = getTimeForX(this.myDragStartPoint.getX());
        this.myDragHourToXFactor = findDayHourToXFactor();
    }

    /**
     * The first movement past the touch slop decides the gesture. Vertical movement locks out
     * horizontal dragging; horizontal movement starts a drag and re-anchors the start point and
     * time there.
     */
    private void onMove(RsMotionEvent e) {
        if (!this.supportsRtl || !Strings.rtl) {
        }
        Point2 point = new Point2(e.getStageX(), e.getStageY());
        globalToLocal(point, point);
        if (this.myDragStartPoint == null) {
            return;
        }
        float dx = point.getX() - this.myDragStartPoint.getX();
        float dy = point.getY() - this.myDragStartPoint.getY();
        if (!this.myIsDragged && Math.abs(dy) > DeviceConfig.touchSlop) {
            this.myIsVerticalDragged = true;
        }
        float w = getWidth() - (this.sideMargin * 2.0f);
        if (!this.myIsDragged && !this.myIsVerticalDragged && Math.abs(dx) > DeviceConfig.touchSlop) {
            this.myIsDragged = true;
            this.myDragStartLocalMs = getTimeForX(point.getX());
            this.myDragStartPoint = point;
            dx = 0;
        }
        if (this.myIsDragged) {
            // Example: 60 px per hour and dx 120 moves the selection 2 hours from the anchor. Any
            // result at or before now snaps the moment back to live.
            long localMs = this.myDragStartLocalMs + ((long) (dx / this.myDragHourToXFactor * 3.6E6f));
            DebugLog.logDebug("dx=" + dx + ", localMs, hours=" + (((float) (localMs % 86400000)) / 3600000.0f));
            if (localMs > this.myCurrentTime) {
                getMoment().setLocalTimeMs(localMs);
            } else {
                getMoment().goLive();
            }
            getMoment().validate();
        }
    }

    private void onTouchEnd(RsMotionEvent e) {
        // Taps, meaning no drag in either direction, select the time under the original touch
        // point. The small leftover dx is scaled as a fraction of one day across the inner width,
        // and mirrored in RTL.
        int direction = 1;
        if (this.supportsRtl && Strings.rtl) {
            direction = -1;
        }
        // A cancelled gesture keeps its drag state and does not dispatch onDragFinish.
        if (e.getMotionEvent().getAction() != MotionEvent.ACTION_CANCEL) {
            if (this.myDragStartPoint != null) {
                Point2 point = new Point2(e.getStageX(), e.getStageY());
                globalToLocal(point, point);
                if (!this.myIsDragged && !this.myIsVerticalDragged) {
                    float w = getWidth() - (this.sideMargin * 2.0f);
                    long localMs = this.myDragStartLocalMs + ((long) ((((float) direction) * (point.getX() - this.myDragStartPoint.getX()) / w) * 8.64E7f));
                    if (localMs > this.myCurrentTime) {
                        getMoment().setLocalTimeMs(localMs);
                    } else {
                        getMoment().goLive();
                    }
                    getMoment().validate();
                }
                // State is reset and onDragFinish fires after every completed touch, whether it
                // was a tap, a horizontal drag or a vertical drag.
                this.myIsDragged = false;
                this.myIsVerticalDragged = false;
                this.myDragStartPoint = null;
                this.onDragFinish.dispatch(null);
            }
        }
    }

    /**
     * Off the cached day start the whole inner width is one 24-hour day from the moment's local
     * day start. Example: inner width 900 and 6 hours in gives 50 + 900 x 0.25 = 275.
     */
    public float getXForTime(long ms) {
        Moment moment = getMoment();
        if (!moment.isAtCachedDayStart()) {
            float day = (((float) (ms - moment.getLocalDayStart())) / 3600000.0f) / 24.0f;
            return this.sideMargin + ((getWidth() - (this.sideMargin * 2.0f)) * day);
        }
        long localMs = DateUtil.nowPlusHours(moment.getTimeZone());
        long midnight = DateUtil.dayStart(localMs);
        float currentTime = DateUtil.hoursOfDay(localMs);
        float now = ((float) (ms - localMs)) / 3600000.0f;
        float todayEnd = this.sideMargin;
        // Early in the day (before 24 minus minimal hours) now is at the left margin and next
        // midnight at the right. Example at hour 6 with inner width 900: now+9h maps to 50 + 0.5 x
        // 900 = 500. Anything from next midnight on is pushed past the right edge.
        if (currentTime < 24.0f - this.myMinimalHoursToFillScreen) {
            // the rest of today fills the whole bar, tomorrow is off screen
            if (ms >= midnight + 86400000) {
                return getWidth() + (this.sideMargin * 2.0f) + this.myTomorrowGapWidth;
            }
            todayEnd += (now / (24.0f - currentTime)) * (getWidth() - (this.sideMargin * 2.0f));
        } else {
            // the bar shows at least myMinimalHoursToFillScreen hours, tomorrow follows after a gap
            float todayHourWidth = (getWidth() - (this.sideMargin * 2.0f)) / this.myMinimalHoursToFillScreen;
            float todayWidth = (24.0f - currentTime) * todayHourWidth;
            todayEnd += todayWidth;
            if (todayEnd < this.myMinTodayEndX) {
                todayEnd = this.myMinTodayEndX;
            }
            float tomorrowX;
            // Times after midnight start past today's end, two margins and the gap, at 24-hour
            // scale. Example: 290+100+12 = 402, and one hour later is 439.5.
            if (ms >= midnight + 86400000 && this.myIsTomorrowVisible) {
                float tomorrowHourWidth = findTomorrowHourToXFactor();
                tomorrowX = (todayEnd + (this.sideMargin * 2.0f)) + this.myTomorrowGapWidth;
                todayEnd = tomorrowX + ((now - (24.0f - currentTime)) * tomorrowHourWidth);
            } else {
                if (this.myIsTomorrowVisible) {
                    tomorrowX = todayEnd - todayWidth;
                } else {
                    tomorrowX = (getWidth() - this.sideMargin) - todayWidth;
                }
                todayEnd = tomorrowX + (now * todayHourWidth);
            }
        }
        return todayEnd;
    }

    /**
     * Inverse of getXForTime using the same three cases. Example at hour 20 with tomorrow visible:
     * x=170 gives now + 120 px / 60 px per hour = now+2h.
     */
    public long getTimeForX(float x) {
        Moment moment = getMoment();
        long currentTime = DateUtil.nowPlusHours(moment.getTimeZone());
        long localDayStart = moment.getLocalDayStart();
        float dayWidth = getDayWidth();
        float todayEnd;
        if (!moment.isAtCachedDayStart()) {
            return (long) (localDayStart + (x - this.sideMargin) * 8.64E7f / dayWidth);
        }
        float currentTimeInHours = DateUtil.hoursOfDay(currentTime);
        long time;
        if (currentTimeInHours < 24.0f - this.myMinimalHoursToFillScreen) {
            // Example at hour 6, day width 900: x=500 gives now + 18 x 450/900 = now+9h.
            return (long) (currentTime + (24.0f - currentTimeInHours) * (x - this.sideMargin) / dayWidth * 3.6E6f);
        }
        float margin = this.sideMargin;
        float middleHourWidth = (getWidth() - (2.0f * margin)) / this.myMinimalHoursToFillScreen;
        float hoursToMidnight = 24.0f - currentTimeInHours;
        todayEnd = margin + (hoursToMidnight * middleHourWidth);
        if (todayEnd < this.myMinTodayEndX) {
            todayEnd = this.myMinTodayEndX;
        }
        float tomorrowStartX = this.myIsTomorrowVisible ? todayEnd - (hoursToMidnight * middleHourWidth) : (getWidth() - this.sideMargin) - (hoursToMidnight * middleHourWidth);
        if (x < todayEnd || !this.myIsTomorrowVisible) {
            time = (long) (currentTime + (x - tomorrowStartX) * 3.6E6f / middleHourWidth);
        } else {
            // todayEnd becomes the left edge of tomorrow's scale, the same 402 as in getXForTime.
            // Any x inside the gap maps to the start of the next day.
            todayEnd = todayEnd + this.sideMargin + this.myTomorrowGapWidth + this.sideMargin;
            // inside the gap between today and tomorrow
            if (x < todayEnd) {
                time = 86400000 + localDayStart;
            } else {
                time = (long) (localDayStart + ((x - todayEnd) / findTomorrowHourToXFactor() + 24.0f) * 3.6E6f);
            }
        }
        return time;
    }

    /**
     * Mirrors an x across the bar's width only when RTL is both supported and active.
     */
    public float rtl(float x) {
        if (this.supportsRtl && Strings.rtl) {
            return getWidth() - x;
        }
        return x;
    }

    /**
     * Pixels per hour used for dragging. It uses the remaining hours of today or the minimal
     * hours, whichever is larger. Example: 900 px at hour 20 gives 900/15 = 60; at hour 6 it gives
     * 900/18 = 50.
     */
    private float findDayHourToXFactor() {
        float todayXFactor;
        if (!myMoment.isAtCachedDayStart()) {
            return (getWidth() - (this.sideMargin * 2.0f)) / 24.0f;
        }
        float currentTime = DateUtil.hoursOfDay(this.myMoment.getLocalNow());
        if (24.0f - currentTime > this.myMinimalHoursToFillScreen) {
            todayXFactor = 24.0f - currentTime;
        } else {
            todayXFactor = this.myMinimalHoursToFillScreen;
        }
        return (getWidth() - (this.sideMargin * 2.0f)) / todayXFactor;
    }

    private float findTomorrowHourToXFactor() {
        return (getWidth() - (this.sideMargin * 2.0f)) / 24.0f;
    }

    /**
     * Width, truncated to whole pixels, that today occupies. Example at hour 20: 900 x 4 / 15 =
     * 240.
     */
    public float getDayWidth() {
        Moment moment = getMoment();
        if (!moment.isAtCachedDayStart()) {
            return (float) ((int) (getWidth() - (this.sideMargin * 2.0f)));
        }
        float currentTime = DateUtil.hoursOfDay(DateUtil.nowPlusHours(moment.getTimeZone()));
        if (currentTime < 24.0f - this.myMinimalHoursToFillScreen) {
            return (float) ((int) (getWidth() - (this.sideMargin * 2.0f)));
        }
        return (float) ((int) (((getWidth() - (this.sideMargin * 2.0f)) * (24.0f - currentTime)) / this.myMinimalHoursToFillScreen));
    }

    /**
     * Called from the constructor and on stage add, so minute ticks only run while the moment
     * shows the live time.
     */
    private void validateMinuteTimer() {
        if (myMoment.isLive()) {
            myLiveMinuteTimer.start();
        } else {
            myLiveMinuteTimer.stop();
        }
    }

    public void setLight(int l) {
        if (this.myLight != ((float) l)) {
            this.myLight = (float) l;
            updateColor();
        }
    }

    /**
     * Only acts on a stage, since colors come from the stage's resource parameters. The time text
     * uses the fixed color 16777215 at full alpha while focus is inside the bar, and the minor
     * color and alpha otherwise.
     */
    private void updateColor() {
        if (getStage() != null) {
            StageView v = getStage().getResourceManager();
            int minorColor = v.getIntParam("minorColor");
            float minorAlpha = v.getFloatParam("alpha");
            myTemperatureLayer.setColor(minorColor);
            myTemperatureLayer.setAlpha(minorAlpha);
            myWeatherLayer.setColor(16777215);
            myWeatherLayer.setAlpha(minorAlpha);
            DisplayObject textLayer = myTimeLayer.getTxtContainer();
            textLayer.setColor(!isFocusPartOfMe() ? minorColor : 16777215);
            textLayer.setAlpha(isFocusPartOfMe() ? 1.0f : minorAlpha);
            if (myMidnightSeparator != null) {
                myMidnightSeparator.setColor(minorColor);
                myMidnightSeparator.setAlpha(minorAlpha);
            }
        }
    }

    public Location getLocation() {
        return myLocation;
    }

    /**
     * Takes the bar's moment back to now.
     */
    public void selectLive() {
        getMoment().goLive();
    }

    public Moment getMoment() {
        return myMoment;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public void setSkin(DisplayObject skin) {
        // A new skin goes to index 0 of myContent, beneath everything added earlier.
        if (mySkin != skin) {
            DisplayObjectContainer lc = myContent;
            if (mySkin != null) {
                lc.removeChild(mySkin);
            }
            mySkin = skin;
            if (mySkin != null) {
                lc.addChildAt(mySkin, 0);
            }
        }
    }

    public void setLimitedDayCount(int limitedDayCount) {
        // Changing the limit only invalidates; doLayout applies it if the size is also invalid.
        if (myLimitedDayCount != limitedDayCount) {
            myLimitedDayCount = limitedDayCount;
            invalidate();
        }
    }

    public int getLimitedDayCount() {
        return myLimitedDayCount;
    }

    public TemperatureLayer getTemperatureLayer() {
        return myTemperatureLayer;
    }

    public TimeLayer getTimeLayer() {
        return myTimeLayer;
    }

    public WeatherLayer getWeatherLayer() {
        return myWeatherLayer;
    }

    public TimeBarCursor getCursor() {
        return myCursor;
    }

    /**
     * A new time still after now is applied directly. At or before now the moment goes live,
     * unless it is already live and this is a single press; then the stage event hub's deactivated
     * state is cleared instead.
     */
    private void onLeft(RsKeyEvent e) {
        long todayStartMs = DateUtil.nowPlusHours(myMoment.getTimeZone());
        long d = e.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
        long localMs = myMoment.getLocalTimeMs() - d;
        if (localMs > todayStartMs) {
            myMoment.setLocalTimeMs(localMs);
        } else if (!myMoment.isLive() || e.getKeyEvent().getRepeatCount() != 0) {
            myMoment.goLive();
        } else {
            getStage().getResourceManager().getEventHub().clearDeactivated();
        }
    }

    /**
     * Moving right has no upper bound here.
     */
    private void onRight(RsKeyEvent e) {
        myMoment.setLocalTimeMs(myMoment.getLocalTimeMs() + (e.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS));
    }

    @Override
    public void setFocused(boolean focused) {
        // Compares against myIsFocused; the cursor, time layer redraw and key listener all follow
        // the new value.
        if (myIsFocused != focused) {
            myCursor.setFocused(focused);
            myTimeLayer.invalidate();
            updateFocusKeyListener();
        }
    }

    /**
     * Recomputes key listening, text redraw and text color after the cursor's own focus change.
     */
    public void afterCursorFocused(boolean focused) {
        updateFocusKeyListener();
        myTimeLayer.invalidate();
        updateColor();
    }

    /**
     * Adds or removes the frame-signal key listener only when focus-inside changes, so it is never
     * added twice.
     */
    private void updateFocusKeyListener() {
        if (getStage() != null) {
            boolean focusPartOfMe = isFocusPartOfMe();
            if (myIsFocusKeyListened != focusPartOfMe) {
                myIsFocusKeyListened = focusPartOfMe;
                if (myIsFocusKeyListened) {
                    getStage().getOnFrameSignal().add(onKey);
                } else {
                    getStage().getOnFrameSignal().remove(onKey);
                }
            }
        }
    }

    private DisplayObject createMidnightSeparator() {
        DisplayObjectContainer sc = new DisplayObjectContainer();
        float scale = getStage().getResourceManager().getScaleFactor();
        float w = 2.5f * scale;
        float h = getHeight();
        // five dashes, each two thirds of its slot long
        int sH = (int) (((h / 5.0f) * 2.0f) / 3.0f);
        int gap = (int) (((h / 5.0f) * 1.0f) / 3.0f);
        int x = gap / 2;
        for (int i = 0; i < 5; i++) {
            ColorQuad shape = new ColorQuad();
            shape.setWidth(w);
            shape.setHeight((float) sH);
            shape.setColor(16777215);
            shape.setY((float) x);
            x += sH + gap;
            sc.addChild(shape);
        }
        sc.setPivotX(w / 2.0f);
        sc.setPivotY(h);
        return sc;
    }

    /**
     * Changing tomorrow visibility changes every x mapping, so everything is invalidated.
     */
    public void setTomrrowVisible(boolean isTomorrowVisible) {
        if (myIsTomorrowVisible != isTomorrowVisible) {
            myIsTomorrowVisible = isTomorrowVisible;
            invalidateAll();
        }
    }

    public boolean isTomorrowVisible() {
        return myIsTomorrowVisible;
    }

    /**
     * Changes the hour scale used by all mapping methods, so everything is invalidated.
     */
    public void setMinimalHoursToFillScreen(float hour) {
        if (myMinimalHoursToFillScreen != hour) {
            myMinimalHoursToFillScreen = hour;
            invalidateAll();
        }
    }

    public void setTodaySkin(HighlightSkin todaySkin) {
        myTodaySkin = todaySkin;
    }

    public void setTomorrowSkin(HighlightSkin tomorrowSkin) {
        myTomorrowSkin = tomorrowSkin;
    }

    public void setSeparatorSkin(HighlightSkin separatorSkin) {
        mySeparatorSkin = separatorSkin;
    }

    public float getMinimalHoursToFillScreen() {
        return myMinimalHoursToFillScreen;
    }
}
