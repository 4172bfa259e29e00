/*
 * Builds the classic inspector's two pages from lines, keeps every line in one list, and passes
 * updates, scheme changes and disposal to each line. Pages are vertical layouts whose gap and
 * padding are scaled by the stage scale.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.ArrayList;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.layout.VerticalLayout;

import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The inspector of the tablet layouts: lines of text on two pages, the temperature, sky, wind and
 * pressure first, then humidity, dew point, visibility, the sun and the update time.
 */
public class ClassicInspector extends Inspector {
	/**
	 * All lines of both pages, in page order, for the loops below.
	 */
	private final ArrayList<TabletInspectorLine> myLines = new ArrayList<>();

	public ClassicInspector(MomentModel momentModel) {
		super(momentModel);
		name = "classicInspector";
	}

	@Override
	protected void createPages() {
		// The first temperature line is the large one, drawn in the temperature font.
		addPage(new TabletInspectorLine[] {
				new TextLine(weather -> WeatherUtil.formatTemperature(weather, false), true),
				new TextLine(WeatherUtil::formatDescription, false),
				new TextLine(WeatherUtil::formatFeelsLike, false),
				new WindLine(),
				new PressureLine()});
		addPage(new TabletInspectorLine[] {
				new TextLine(WeatherUtil::formatHumidity, false),
				new TextLine(WeatherUtil::formatDewPoint, false),
				new TextLine(WeatherUtil::formatVisibility, false),
				new SunRiseSetLine(),
				new TextLine(weather -> WeatherUtil.formatUpdateTime(weather, false), false)});
	}

	private void addPage(TabletInspectorLine[] lines) {
		// For example, at scale 2 the lines are 8 apart inside a padding of 20.
		float scale = getScale();
		VerticalLayout layout = new VerticalLayout();
		layout.setGap(4 * scale);
		layout.setPadding(10 * scale);
		LayoutContainer page = new LayoutContainer(layout);
		for (TabletInspectorLine line : lines) {
			// Attached before its view is taken, because attaching is what creates the view.
			line.attach(this);
			page.addChild(line.getView());
			myLines.add(line);
		}
		myPages.add(page);
	}

	@Override
	protected void doDispose() {
		// Lines are detached before the base class disposes the children.
		for (TabletInspectorLine line : myLines) {
			line.detach();
		}
		myLines.clear();
		super.doDispose();
	}

	@Override
	protected void updatePages() {
		for (TabletInspectorLine line : myLines) {
			line.update();
		}
		// New texts may change line sizes, so each page is laid out again.
		for (int i = 0; i < myPages.size(); i++) {
			myPages.get(i).invalidate();
		}
	}

	@Override
	protected void onSchemeChanged() {
		for (TabletInspectorLine line : myLines) {
			line.onSchemeChange();
		}
	}
}
