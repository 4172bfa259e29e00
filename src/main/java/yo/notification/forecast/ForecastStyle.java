/*
 * Plain settings holder that ForecastWidget reads on each render; a null backgroundColor leaves
 * the layout's own background, and a null textColor makes cells use primaryColor.
 */
package yo.notification.forecast;

/**
 * How the forecast strip of the ongoing notification is drawn: cell layouts, sizes and colours.
 */
public class ForecastStyle {
	public int layoutId;
	public int timeCellLayoutId;
	public int liveDayCellLayoutId;
	public int dayCellLayoutId;
	public boolean roundedCorners;
	public boolean clickable;
	public boolean notificationMode;
	public int separatorColor;
	public int primaryColor;
	public int highlightColor;
	public Integer backgroundColor;
	public Integer textColor;
	public int cellWidth;
	public int liveCellWidth;
	/**
	 * Starting cell limit, "now" cell included; ForecastWidget copies it at construction.
	 */
	public int cellCount;
	public String iconSet;
}
