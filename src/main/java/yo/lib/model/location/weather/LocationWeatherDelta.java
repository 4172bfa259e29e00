/*
 * Carries three boolean flags: all, current and forecast. Only current sits behind a getter and
 * setter, and toString prints one name=value pair per line.
 */
package yo.lib.model.location.weather;

public final class LocationWeatherDelta {
	public boolean all;
	private boolean current;
	public boolean forecast;

	@Override
	public String toString() {
		return "all=" + this.all + "\n" + "current=" + this.current + "\n" + "forecast=" + this.forecast;
	}

	public final boolean getCurrent() {
		return this.current;
	}

	public final void setCurrent(boolean current) {
		this.current = current;
	}
}
