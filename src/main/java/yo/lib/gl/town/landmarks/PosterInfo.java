/*
 * Pairs a marquee title with the symbol key that builds its poster.
 */
package yo.lib.gl.town.landmarks;

public class PosterInfo {
	public String title;
	public String symbol;

	public PosterInfo(String title, String symbol) {
		this.title = title;
		this.symbol = symbol;
	}
}
