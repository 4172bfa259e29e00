/*
 * forTheme sets background and text colours only for "day" and "night"; any other theme, null
 * included, leaves every field null.
 */
package yo.host.model.options.theme;

/**
 * Colours of the notifications for a notification theme (NotificationPrefs.getTheme()).
 * A null colour leaves the layout's own colour in place: the "default" theme sets none.
 */
public class ColorScheme {
	public Integer backgroundColor;
	public Integer topColor;
	public Integer bottomColor;
	public Integer primaryTextColor;
	public Integer secondaryTextColor;

	public static ColorScheme forTheme(String theme) {
		ColorScheme scheme = new ColorScheme();
		if ("day".equals(theme)) {
			scheme.backgroundColor = 0xffffffff;
			scheme.primaryTextColor = 0xff212121;
			scheme.secondaryTextColor = 0xff757575;
		} else if ("night".equals(theme)) {
			scheme.backgroundColor = 0xff263238;
			scheme.primaryTextColor = 0xffffffff;
			scheme.secondaryTextColor = 0xffb0bec5;
		}
		// Top and bottom follow the primary and secondary text colours, so they are null as well
		// when the theme sets none.
		scheme.topColor = scheme.primaryTextColor;
		scheme.bottomColor = scheme.secondaryTextColor;
		return scheme;
	}
}
