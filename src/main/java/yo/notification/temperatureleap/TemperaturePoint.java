/*
 * Immutable pair of readings, one time with its temperature and a next time with its temperature,
 * that NotificationBuilder compares to pick texts, icon and color.
 */
package yo.notification.temperatureleap;

public final class TemperaturePoint {
    private final long nextTime;
    private final float nextTemperature;
    private final long time;
    private final float temperature;

    public TemperaturePoint(long time, float temperature, long nextTime, float nextTemperature) {
        this.time = time;
        this.temperature = temperature;
        this.nextTime = nextTime;
        this.nextTemperature = nextTemperature;
    }

    public final long getTime() {
        return this.time;
    }

    public final float getTemperature() {
        return this.temperature;
    }

    public final long getNextTime() {
        return this.nextTime;
    }

    public final float getNextTemperature() {
        return this.nextTemperature;
    }

    /**
     * Size of the change without its sign, e.g. 4 and -3 give 7.
     */
    public final float getTemperatureDelta() {
        return Math.abs(this.temperature - this.nextTemperature);
    }
}
