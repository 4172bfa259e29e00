/*
 * A tappable forecast-panel tile for one day. A today tile shows the "Today" title and a date
 * string; any other tile shows a formatted date title, an interpolated temperature and a weather
 * icon, or a lock stub when limitedDay is set. validateActivity subscribes to location and touch
 * events only while the tile has a parent and is visible. Weather changes set myIsContentInvalid,
 * and doLayout uses that flag to rebuild the content before it applies colours and layout. A
 * completed tap moves the host's moment to live or to this tile's day, then notifies the host.
 * isToday and the font styles must be set before doInit, because doInit reads them.
 */
package yo.lib.gl.ui.forecastPanel;

import android.view.MotionEvent;

import rs.lib.DeviceConfig;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.color.ColorConverter;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.stage.text.Canvas2;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.StageView;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedContainer;
import rs.lib.gl.control.layout.ContentLayout;
import rs.lib.gl.control.layout.LayoutAlgorithm;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.RsMotionEvent;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimeText;
import rs.lib.units.WeatherPrefs;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class DayTile extends SkinnedContainer {
	public static int HOLIDAY_RED_DARK = 0xa71b00;
	private MomentWeather myWeather;
	private TextField myTitleTxt;
	private TextField myTemperatureTxt;
	private WeatherIcon myWeatherIcon;
	/**
	 * Layout of the inner "hc" container, which holds the icon, the temperature label and the lock
	 * stub; its offsets and bottom margin are adjusted during content updates and layout passes.
	 */
	private ContentLayout myHackContentLayout;
	private ColorQuad mySelectionUnderline;
	public TextFormat mediumFontStyle;
	public TextFormat smallFontStyle;
	private Point2 myDragStartPoint;
	private DisplayObject myLimitedWeatherStub;
	private DisplayObject mySelectedSkin;
	private DisplayObjectContainer mySelectedSkinRoundTop;
	/**
	 * Only a full delta or a weather delta marks the content dirty; any other location change
	 * leaves the tile as it is.
	 */
	private EventListener onLocationChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((SignalEvent)event).data;
			if (delta.all || delta.weather != null) {
				myIsContentInvalid = true;
				invalidateAll();
			}
		}
	};
	/**
	 * Each motion event is marked consumed before the interactivity check, so the event is
	 * swallowed even when the host is not interactive; otherwise it is routed by down, move or up.
	 */
	private EventListener onMotionSignal = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			RsMotionEvent event = (RsMotionEvent)e;
			event.consumed = true;
			if (!myHost.isInteractive()) return;
			if (event.isDown()) {
				onTouchBegan(event);
			}
			else if (event.isMove()) {
				onTouchMove(event);
			} else if (event.isUp()) {
				onTouchEnd(event);
			};
		}
	};
	private EventListener onSchemeChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	/**
	 * Dirty flag that doLayout reads; it is set at init, on activation, on a weather delta and by
	 * invalidateContent.
	 */
	private boolean myIsContentInvalid = false;
	public boolean limitedDay = false;
	public boolean isTomorrow = false;
	public boolean isToday = false;
	public boolean firstTile = false;
	public boolean lastTile = false;
	private ForecastPanel myHost;
	private Moment myMoment;
	/**
	 * Result of the last validateActivity call, so listeners are added or removed once per
	 * transition; doDispose also reads it.
	 */
	private boolean myIsActive = false;
	private boolean myIsSelected = false;
	/**
	 * Scratch number reused by findForecastTemperature, so no new object is made on each content
	 * update.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	/**
	 * Content is a vertical LayoutContainer; the host supplies the location, moment, icon texture,
	 * margins and tap callbacks.
	 */
	public DayTile(ForecastPanel host) {
		super(new LayoutContainer(createLayout()));
		myHost = host;
		myMoment = new Moment();
		name = "dayTile";
		setInteractive(true);
		buttonMode = true;
	}

	@Override
	protected void doInit() {
		StageView profile = getStage().getResourceManager();
		float globalScale = profile.getScaleFactor();
		((LayoutAlgorithm)((LayoutContainer)getContent()).getLayoutAlgorithm()).setPadding((float)myHost.topMargin);
		
		TextFormat textFormat = (isToday || DeviceConfig.emulatedLayout) ? mediumFontStyle : smallFontStyle;
		Canvas2 canvas = getStage().getCanvas();
		TextField titleTxt = new TextField(canvas, textFormat);
		myTitleTxt = titleTxt;
		titleTxt.name = "title";
		getContent().addChild(titleTxt);
		
		ContentLayout conTl = new ContentLayout();
		LayoutContainer hc = new LayoutContainer(conTl);
		hc.name = "hc";
		conTl.setOffsetX(0);
		conTl.setOffsetY(0);
		conTl.setAlign(2);
		myHackContentLayout = conTl;
		getContent().addChild(hc);

		myWeatherIcon = new WeatherIcon(myHost.smallWeatherIconMc.getTexture());
		myWeatherIcon.name = "sky_icon";
		hc.addChild(myWeatherIcon);
		
		// The font choice is the inverse of the title's: forecast temperatures get the medium
		// font, and today's date text gets the small one unless the layout is emulated.
		textFormat = !isToday || DeviceConfig.emulatedLayout ? mediumFontStyle : smallFontStyle;

		TextField temperatureTxt = new TextField(canvas, textFormat);
		myTemperatureTxt = temperatureTxt;
		temperatureTxt.name = "temperature";
		// Raises today's date text on non-phone layouts; for example, a scale of 2 gives a pivot
		// of floor(-10) = -10.
		if(isToday && !DeviceConfig.phoneLayout) temperatureTxt.setPivotY((float)Math.floor(-5 * globalScale));
		hc.addChild(temperatureTxt);

		mySelectionUnderline = new ColorQuad();
		mySelectionUnderline.setColor(0xffffff);
		mySelectionUnderline.setAlpha(0.5f);
		mySelectionUnderline.setHeight(3 * globalScale);
		
		// Only forecast tiles get the lock stub, and updateForecastTile dereferences it, so
		// isToday must not change after init.
		if (!isToday) {
			myLimitedWeatherStub = createLimitedWeatherStub();
			hc.addChild(myLimitedWeatherStub);
		}
		
		myIsContentInvalid = true;
		invalidateAll();
		
	}
	
	@Override
	protected void doDispose()
	{
		// The location listener is attached only while the tile is active, so it is removed only
		// in that case.
		if (myIsActive) {
			myHost.getLocation().onChange.remove(onLocationChange);
		}
		stopTouchListening();

		myWeather = null;
		myHost = null;
		myMoment = null;
	}


	/**
	 * Static because its result is passed to the super constructor before any instance field
	 * exists.
	 */
	private static LayoutAlgorithm createLayout()
	{
		LayoutAlgorithm verticalLayout = new LayoutAlgorithm();
		verticalLayout.setPadding(5);
		verticalLayout.setDirection(LayoutAlgorithm.DIRECTION_VERTICAL);
		return verticalLayout;
	}
	
    @Override
    protected void doStageAdded()
    {
    	super.doStageAdded();
        validateActivity();
        getStage().getResourceManager().getChanged().add(onSchemeChange);
    }
    
	@Override
	protected void doStageRemoved()
	{
		// The scheme listener is removed while the stage is still reachable; validateActivity then
		// drops the location and touch listeners if the tile was active.
		getStage().getResourceManager().getChanged().remove(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}

    @Override
    public void setVisible(boolean b)
    {
        // A repeated value returns early, which avoids redundant activity checks.
        if(isVisible() == b) return;
        super.setVisible(b);
        validateActivity();
    }

	private void validateActivity()
	{
		// A tile that is attached but hidden counts as inactive and loses its location and touch
		// listeners until it is shown again.
		boolean isActive = parent != null && isVisible();
		if (myIsActive == isActive) return;
		myIsActive = isActive;
		if (isActive) {
			myHost.getLocation().onChange.add(onLocationChange);
			startTouchListening();
			myIsContentInvalid = true;
			invalidateAll();
		}
		else {
			myHost.getLocation().onChange.remove(onLocationChange);
			stopTouchListening();
		}
	}

	public void startTouchListening() {
		getOnMotion().add(onMotionSignal);
	}
	
	public void stopTouchListening() {
		getOnMotion().remove(onMotionSignal);
	}

	private void onTouchBegan(RsMotionEvent e)
    {
		myDragStartPoint = new Point2(e.getStageX(), e.getStageY());
		setPressed(true);
    }

	private void onTouchMove(RsMotionEvent e)
    {
		// Only guards on the start point; a move has no other effect here.
		if (myDragStartPoint == null) return;
	}

	private void onTouchEnd(RsMotionEvent e)
    {
    	// Acts only on a press that began on this tile; dragged() clears the pressed state, so a
    	// drag cancels the tap. The host's visibility update runs before the hit test, so it
    	// happens even on a release outside the tile.
    	if (!myIsPressed) return;
    	setPressed(false);
	    myHost.updateTileVisibility(this);
    	if (!isHit()) return;

		int action = e.getMotionEvent().getAction();
		if (action == MotionEvent.ACTION_CANCEL) return;
		action();
    }

	@Override
	public void dragged() {
		super.dragged();
		setPressed(false);
	}

	@Override
	public void validate() {
		// Hidden tiles skip validation, so a pending content rebuild waits until the tile is
		// visible.
		if (!isVisible()) return;
		super.validate();
	}
	
    @Override
    protected void doLayout()
    {
		if (myIsContentInvalid) {
			// The flag is cleared before updateContent, so an invalidation raised during the
			// update is not lost.
			myIsContentInvalid = false;
			updateContent();
		}

		float globalScale = getStage().getResourceManager().getScaleFactor();
    	// Bottom margin of the inner container; for example, a phone at scale 1.5 gets 6 and other
    	// layouts at that scale get 10.5.
    	float dx = DeviceConfig.phoneLayout ? 4 * globalScale : 7 * globalScale;
    	myHackContentLayout.setBottomMargin(dx);
		// Pins the underline to the bottom edge across the full tile width.
		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());
        updateColor();
        super.doLayout();
    }
	
	private void updateColor()
	{
		// Resource parameters come from the stage, so a tile off stage keeps its colours; this
		// runs on each layout and on each scheme change.
		if (getStage() == null) return;
		
		StageView profile = getStage().getResourceManager();
		
		long now = myMoment.getCurrentLocalTime();
		TextField titlelabel = myTitleTxt;
		int titleLabelColor = profile.getIntParam("minorColor");
		int backgroundColor = profile.getIntParam("backgroundColor");

		float wdlabelAlpha = profile.getFloatParam("alpha");
		
		// A weekend day gets the fixed title colour 0xfedc8a; the temperature label keeps the
		// theme colour.
		if (myHost.getLocation().getInfo().isWeekend(now)) {
			ColorConverter.rgbToHsl(backgroundColor, myHost.tempHsl);
			myHost.tempHsl.normalize();

			ColorConverter.rgbToHsl(titleLabelColor, myHost.tempHsl);
			myHost.tempHsl.setHue(0.02f);
			myHost.tempHsl.setSaturation(0.6f);
			myHost.tempHsl.setLightness(0.9f);
			titleLabelColor = 0xfedc8a;
		}
		
		// Focus overrides both the theme colour and the weekend colour, at full opacity.
		if (myIsFocused) {
			titleLabelColor = focusedColor;
			wdlabelAlpha = 1;
		}
		
		titlelabel.setColor(titleLabelColor);
		titlelabel.setAlpha(wdlabelAlpha);
		
		TextField temLabel = myTemperatureTxt;
		int temperatureLabelColor = profile.getIntParam("minorColor");
		wdlabelAlpha = profile.getFloatParam("alpha");
		if (myIsFocused) {
			temperatureLabelColor = focusedColor;
			wdlabelAlpha = 1;
		}

		temLabel.setColor(temperatureLabelColor);		
		temLabel.setAlpha(wdlabelAlpha);
		
		myWeatherIcon.setColor(0xffffff);
		// The icon stays white at 90% of the theme alpha; for example, an alpha of 0.8 gives 0.72.
		myWeatherIcon.setAlpha(profile.getFloatParam("alpha") * 0.9f);
	}

	@Override
	protected DisplayObject doPickSkin() {
		// A press counts the same as a selection. Priority is the focused skin, then the round-top
		// selected skin when the host is round-top, then the selected skin, then the default.
		boolean active = myIsPressed || myIsSelected;
		if (myIsFocused && myFocusedSkin != null) return myFocusedSkin;

		if (active && mySelectedSkinRoundTop != null && myHost.isRoundTop()) {
			return mySelectedSkinRoundTop;
		}
		if (active && mySelectedSkin != null) {
			return mySelectedSkin;
		}
		return myDefaultSkin;
	}

	/**
	 * The host moment is validated before onTileTap, so the host sees the updated time; the today
	 * tile returns to live time instead of a fixed day.
	 */
	private void action() {
		if (isToday) {
			myHost.getMoment().goLive();
			myHost.getMoment().validate();
		}
		else {
			myHost.getMoment().setLocalDay(getMoment().getCurrentLocalTime());
			myHost.getMoment().validate();
		}
		myHost.onTileTap(this);
	}

	private void updateContent()
	{
		if (isToday) {
			updateTodayTile();
		}
		else {
			updateForecastTile();
		}
	}
	
	/**
	 * Today's date is shown in the temperature label with the icon hidden. The weekday index uses
	 * dayOfWeek - 1, which implies a 1-based day of week, while the month value is used directly
	 * as the index. Persian and Arabic get "weekday day" instead of the formatDateParts result.
	 */
	private void updateTodayTile()
	{
        StageView profile = getStage().getResourceManager();
        float globalScale = profile.getScaleFactor();
		myTitleTxt.setText(Strings.get("Today"));
		long myTimeMsec = myMoment.getCurrentLocalTime();
	    TextField temLabel = myTemperatureTxt;
	    int month = DateUtil.monthOf(myTimeMsec);
	    String date = DateNames.getTwoLetterDayNames().get(DateUtil.dayOfWeek(myTimeMsec) - 1);
	    String day = ""+DateUtil.dayOfMonth(myTimeMsec);
        // An empty month-name list would fail on the get below; this throw reports the locale
        // instead.
        if(DateNames.getShortMonthNames().size() == 0) throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + Strings.getLocale());
        String mon = DateNames.getShortMonthNames().get(month);
        String lang = Strings.getLanguage(Strings.getLocale());
	    String ds = TimeText.formatDateParts(date, mon, day, lang);
		String dateFormat = "fa".equals(lang) || "ar".equals(lang) ? date + " " + day : ds;
		myHackContentLayout.setOffsetX(2.5f * globalScale);
	    temLabel.setX(0);
	    temLabel.setText(dateFormat);
	    myWeatherIcon.setVisible(false);
		((Control)temLabel.parent).invalidate();
		getContent().invalidate();
	}

	private void updateForecastTile()
	{
		// Finds the forecast interval that covers this tile's GMT time; myWeather stays null when
		// no interval matches, which hides the icon.
		ForecastWeather forecastTimeline = myHost.getLocation().weather.forecast;
		myWeather = null;
		WeatherInterval forecastInterval = forecastTimeline.findForecastIntervalForGmt(myMoment.getCurrentGmt());
		if (forecastInterval != null) {
			myWeather = forecastInterval.getWeather();
		}
		long myTimeMsec = myMoment.getCurrentLocalTime();
		myTitleTxt.setText(formatTitle(myTimeMsec));
		updateTemperatureLabel(forecastInterval);
		updateSkyImage();
		// The lock stub is visible only on limited days, when the temperature and icon are hidden.
		myLimitedWeatherStub.setVisible(limitedDay);
		getContent().invalidate();
		((LayoutContainer)myLimitedWeatherStub.parent).invalidate();
	}

	private void updateTemperatureLabel(WeatherInterval forecastInterval)
	{
		TextField temLabel = myTemperatureTxt;
		float temperature = findForecastTemperature(forecastInterval);
		// The label is hidden when the temperature is NaN, that is, on a limited day or when
		// weather is missing.
		boolean temVis = !Float.isNaN(temperature) && !limitedDay;
		temLabel.setVisible(temVis);
		if(!temVis) return;

		String tem = WeatherPrefs.getInstance().formatValue("temperature", temperature, false);

		WeatherPrefs weatherPrefs = WeatherPrefs.getInstance();
		if (!weatherPrefs.getUnits().isDegreeOmitted()) {
			// The degree sign is appended unless the units say to omit it.
			tem += "\u00B0";
		}
		temLabel.setText(tem);
		((Control)temLabel.parent).invalidate();
	}

	private float findForecastTemperature(WeatherInterval forecastInterval) {
		if (limitedDay) return Float.NaN;
		if (forecastInterval == null) return Float.NaN;
		MomentWeather weather = forecastInterval.getWeather();
		if (weather == null) return Float.NaN;
		YoNumber number = myTempYoNumber;
		number.setNumber(weather.temperature);
		// With a following interval, the fraction is (moment - start) / (end - start); for an
		// interval from 0 h to 6 h and a moment at 3 h, that gives 0.5, which is passed with the
		// next temperature to interpolate. Without one, the interval's own temperature is
		// returned.
		if (forecastInterval.next != null) {
			long start = forecastInterval.getStart();
			long end = forecastInterval.getEnd();
			float intervalPart = (myMoment.getCurrentGmt() - start) / (float)(end - start);
			MomentWeather nextWeather = forecastInterval.next.getWeather();
			if (nextWeather != null) number.interpolate(nextWeather.temperature, intervalPart);
		}
		return number.getValue();
	}

	private void updateSkyImage()
	{
		// The icon needs weather data and a day that is not limited.
		boolean showSkyIcon = !limitedDay && myWeather != null;
		if(!showSkyIcon){
			myWeatherIcon.setVisible(false);
			return;
		}

		myWeatherIcon.setVisible(true);
		myWeatherIcon.selectWeather(myWeather, false);
		myWeatherIcon.setPrecipitationChance(1);
		((Control)myWeatherIcon.parent).invalidate();
	}

	private DisplayObject createLimitedWeatherStub() {
		TexturedShape img = new TexturedShape(GlobalAssets.getInstance().atlas.getTexture("lock"));
		// The colour transform is whitened at a 0.2 multiplier so the lock appears muted.
		float[] limitedColor = ColorTransform.instance.createIdentity();
		ColorTransform.instance.setWhiteMultiplier(limitedColor, 0.2f);
		img.setColorTransform(limitedColor);
		return img;
	}

	private String formatTitle(long time)
	{
        String lang = Strings.getLanguage(Strings.getLocale());
		return DateNames.formatDate(time, lang);
	}

	public Moment getMoment() { return myMoment; }

	/**
	 * The underline is hidden while the tile is selected and shown otherwise; an unchanged value
	 * does nothing.
	 */
	public void setSelected(boolean v)
	{
		if(myIsSelected == v) return;
		myIsSelected = v;
		mySelectionUnderline.setVisible(!v);
		invalidateAll();
	}

	public boolean getSelected() { return myIsSelected; }

	public void setSelectedSkin(DisplayObject v)
	{
		if(mySelectedSkin == v) return;
		mySelectedSkin = v;
		invalidateSkin();
	}

	public void setSelectedSkinRoundTop(DisplayObjectContainer v)
	{
		if(mySelectedSkinRoundTop == v) return;
		mySelectedSkinRoundTop = v;
		invalidateSkin();
	}

	public TextField getTitleLabel() {
		return myTitleTxt;
	}

	public TextField getTemperatureLabel() {
		return myTemperatureTxt;
	}

	/**
	 * Lets the host force a content rebuild on the next layout pass.
	 */
	public void invalidateContent() {
		myIsContentInvalid = true;
		invalidate();
	}

	@Override
	public void setFocused(boolean b) {
		super.setFocused(b);
		// The host is notified after the base focus state has changed.
		myHost.afterTileFocused(b);
	}
}
