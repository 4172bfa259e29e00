/*
 * Runs a location's row of forecast days. While on stage it listens to the location and to its own
 * moment: tiles are rebuilt on weather, info or switch changes, and the panel is laid out again
 * when the moment moves. updateTiles sets the tile count and each tile's day. Layout then selects
 * the tile on the moment's day, sizes the background, tiles and separators, and clamps the row's
 * scroll. Tiles call back through onTileTap and afterTileFocused.
 */
package yo.lib.gl.ui.forecastPanel;

import java.util.ArrayList;

import rs.lib.color.HslColor;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.control.Control;
import rs.lib.signal.SignalEvent;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.IconAtlas;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;

import yo.lib.gl.GlobalAssets;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;

/**
 * A row of day tiles, today first and then one for each forecast day. The panel has a moment of
 * its own: a tapped tile moves it to its day (today's tile back to live), and the tile of the
 * moment's day is selected. Days from the limited day count on show a lock instead of their
 * weather. When the tiles do not fit, the row is scrolled to keep the selected tile in view.
 */
public class ForecastPanel extends Control {
	public int background = 0x000000;
	public float backgroundAlpha = 0.5f;
	public int topMargin = 0;
	public int sideMargin = 0;
	public float minCellWidth = 0;
	public boolean isFixedWidth = false;
	public boolean showSideFields = true;
	public IconAtlas smallWeatherIconMc;
	/**
	 * Scratch colour the tiles share for their colour work.
	 */
	public HslColor tempHsl = new HslColor();

	private final Location myLocation;
	private final Moment myMoment = new Moment();
	private final ColorQuad myBackground = new ColorQuad();
	private final DisplayObjectContainer myRow = new DisplayObjectContainer();
	private final ArrayList<DayTile> myTiles = new ArrayList<>();
	private final ArrayList<DayTileSeparator> mySeparators = new ArrayList<>();
	private TimeBar myTimeBar;
	private boolean myIsAutoSwipeToSelection = false;
	private boolean myIsRoundTop = true;
	/**
	 * -1 means no day is locked.
	 */
	private int myLimitedDayCount = -1;
	/**
	 * The row's scroll offset, kept by layout between the overflow amount and 0.
	 */
	private float myScrollX = 0;

	private final EventListener<Event> onLocationChange = e -> {
		LocationDelta delta = (LocationDelta) ((SignalEvent) e).data;
		if (delta.all || delta.weather != null || delta.info || delta.switched) updateTiles();
	};
	/**
	 * Moving the panel's moment only triggers a layout, which reselects the tile of its day.
	 */
	private final EventListener<Event> onMomentChange = e -> invalidate();

	public ForecastPanel(Location location) {
		myLocation = location;
		name = "forecastPanel";
		setInteractive(true);
		smallWeatherIconMc = new IconAtlas(GlobalAssets.getInstance().getAtlas("weather_icons"));
		addChild(myBackground);
		addChild(myRow);
	}

	@Override
	protected void doDispose() {
		for (DayTile tile : myTiles) {
			tile.dispose();
		}
		myTiles.clear();
		// the icon atlas is the shared one of GlobalAssets
		smallWeatherIconMc = null;
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myLocation.onChange.add(onLocationChange);
		myMoment.eventDispatcher.add(onMomentChange);
		// Tiles are built when the panel reaches the stage, because changes made while off stage
		// are not heard.
		updateTiles();
	}

	@Override
	protected void doStageRemoved() {
		myLocation.onChange.remove(onLocationChange);
		myMoment.eventDispatcher.remove(onMomentChange);
		super.doStageRemoved();
	}

	/**
	 * One tile for today and one for each further forecast day, each on its day in the location's
	 * time zone.
	 */
	private void updateTiles() {
		// Until the location has info there are no tiles, and layout stops after the background.
		if (myLocation.getInfo() == null) return;
		float timeZone = myLocation.getInfo().getTimeZone();
		myMoment.setTimeZone(timeZone);
		// There is at least one tile, so today always shows.
		int count = Math.max(1, myLocation.weather.forecast.findForecastDayCount());
		while (myTiles.size() > count) {
			DayTile tile = myTiles.remove(myTiles.size() - 1);
			myRow.removeChild(tile);
			tile.dispose();
			// Each tile after the first owns the separator before it, so removing a tile removes
			// one separator.
			myRow.removeChild(mySeparators.remove(mySeparators.size() - 1));
		}
		while (myTiles.size() < count) {
			int i = myTiles.size();
			if (i > 0) {
				DayTileSeparator separator = new DayTileSeparator();
				mySeparators.add(separator);
				myRow.addChild(separator);
			}
			DayTile tile = new DayTile(this);
			// isToday and isTomorrow are set only once. Tiles are only added or removed at the
			// end, so an index never changes meaning.
			tile.isToday = i == 0;
			tile.isTomorrow = i == 1;
			myTiles.add(tile);
			myRow.addChild(tile);
		}
		long today = DateUtil.nowPlusHours(timeZone);
		for (int i = 0; i < count; i++) {
			DayTile tile = myTiles.get(i);
			tile.firstTile = i == 0;
			tile.lastTile = i == count - 1;
			// Example: a limit of 3 locks tile 3 and every tile after it; -1 locks none.
			tile.limitedDay = myLimitedDayCount != -1 && i >= myLimitedDayCount;
			tile.getMoment().setTimeZone(timeZone);
			// Tile i lies i days of 86400000 ms after today, so tile 2 is the day after tomorrow.
			tile.getMoment().setLocalDay(today + i * 86400000L);
			tile.invalidateContent();
		}
		invalidate();
	}

	private void updateSelection() {
		long day = DateUtil.floorToDay(myMoment.getCurrentLocalTime());
		for (int i = 0; i < myTiles.size(); i++) {
			DayTile tile = myTiles.get(i);
			// Days are compared after flooring, so any time on the same local day matches.
			boolean selected = DateUtil.floorToDay(tile.getMoment().getCurrentLocalTime()) == day;
			tile.setSelected(selected);
			// the separators beside the selected tile give way to its tab
			if (i > 0) mySeparators.get(i - 1).setSelected(selected || myTiles.get(i - 1).getSelected());
		}
	}

	/**
	 * The tiles are on the stage by now, so they can show their selection.
	 */
	@Override
	protected void doLayout() {
		updateSelection();
		float w = getWidth();
		float h = getHeight();
		int n = myTiles.size();
		// with no height given, the panel is as tall as its tallest tile
		if (Float.isNaN(explicitHeight)) {
			h = 0;
			for (DayTile tile : myTiles) {
				// Validating first gives each tile its own height before the panel takes the
				// tallest.
				tile.validate();
				h = Math.max(h, tile.getHeight());
			}
			setSizeInternal(w, h, false);
		}
		float inner = w - 2 * sideMargin;
		myBackground.setColor(background);
		myBackground.setAlpha(backgroundAlpha);
		// With side fields the background spans the full width; without them it covers only the
		// inner width between the margins.
		myBackground.setX(showSideFields ? 0 : sideMargin);
		myBackground.setSize(showSideFields ? w : inner, h);
		// Without tiles, only the background is laid out.
		if (n == 0) return;
		float cellWidth = inner / n;
		// Example: a width of 400, a side margin of 10 and seven tiles give 380 / 7 ≈ 54.3. A
		// minCellWidth of 60 raises that to 60 unless the width is fixed, and flooring then keeps
		// whole pixels.
		if (!isFixedWidth) cellWidth = Math.max(minCellWidth, cellWidth);
		cellWidth = (float) Math.floor(cellWidth);
		float scale = getStage().getResourceManager().getScaleFactor();
		for (int i = 0; i < n; i++) {
			DayTile tile = myTiles.get(i);
			tile.setSize(cellWidth, h);
			tile.setX(i * cellWidth);
			tile.setY(0);
			if (i > 0) {
				DayTileSeparator separator = mySeparators.get(i - 1);
				// Separators are at least 1 wide, 60% of the height and start 20% down, so they
				// sit centred on each tile boundary.
				separator.setSize(Math.max(1, (float) Math.floor(scale)), (float) Math.floor(h * 0.6f));
				separator.setX(i * cellWidth);
				separator.setY((float) Math.floor(h * 0.2f));
			}
		}
		float rowWidth = n * cellWidth;
		// Continuing the example: 7 × 60 = 420 in an inner width of 380 gives minScroll -40, while
		// a row that fits gives 0 and cannot scroll.
		float minScroll = Math.min(0, inner - rowWidth);
		if (myIsAutoSwipeToSelection) {
			for (DayTile tile : myTiles) {
				// With auto swipe, the selected tile is brought into view on every layout.
				if (tile.getSelected()) myScrollX = scrollToShow(tile.getX(), cellWidth, inner);
			}
		}
		// The clamp stops the row from leaving an empty strip at either end.
		myScrollX = Math.max(minScroll, Math.min(0, myScrollX));
		myRow.setX(sideMargin + myScrollX);
	}

	private float scrollToShow(float x, float width, float inner) {
		float scroll = myScrollX;
		// A tile off the left edge is aligned to the left edge, and one off the right edge to the
		// right edge; otherwise the scroll stays as it is. Example: x 360, width 60, inner 380 and
		// scroll 0 give 420 > 380, so the scroll becomes -40.
		if (x + scroll < 0) scroll = -x;
		if (x + width + scroll > inner) scroll = inner - x - width;
		return scroll;
	}

	/**
	 * Scrolls the row so that the tile is in view.
	 */
	public void updateTileVisibility(DayTile tile) {
		// The scroll is worked out from the current width and takes effect through the clamp at
		// the next layout.
		myScrollX = scrollToShow(tile.getX(), tile.getWidth(), getWidth() - 2 * sideMargin);
		invalidate();
	}

	public void onTileTap(DayTile tile) {
		updateTileVisibility(tile);
	}

	/**
	 * A tile that takes the focus takes it from the time bar.
	 */
	public void afterTileFocused(boolean focused) {
		if (focused && myTimeBar != null) myTimeBar.setFocused(false);
	}

	public void setTimeBar(TimeBar timeBar) {
		myTimeBar = timeBar;
	}

	public void setAutoSwipeToSelection(boolean value) {
		myIsAutoSwipeToSelection = value;
		invalidate();
	}

	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		// Off stage, the rebuild waits for doStageAdded.
		if (getStage() != null) updateTiles();
	}

	public void setRoundTop(boolean value) {
		if (myIsRoundTop == value) return;
		myIsRoundTop = value;
		for (DayTile tile : myTiles) {
			// Every tile is invalidated so that it lays out again with the new value.
			tile.invalidateAll();
		}
	}

	public boolean isRoundTop() {
		return myIsRoundTop;
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}
}
