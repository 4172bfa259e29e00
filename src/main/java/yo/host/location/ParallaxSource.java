/*
 * Registers the gravity listener only while active. Each reading updates the shared offset in
 * place on the sensor callback, and the change signal is posted to the main task runner, so
 * listeners run there. getOffset returns that same object, so holders see later values without
 * calling again.
 */
package yo.host.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.display.Point2;
import rs.lib.signal.Signal;

/**
 * The device's tilt for the landscape's parallax: while active, the gravity sensor's reading is
 * turned into rotations around the x and y axes (radians), and changeSignal is sent on each change.
 */
public class ParallaxSource {
	public Signal changeSignal = new Signal();
	private final Point2 offset = new Point2();
	private boolean active;
	private JSONObject shift;

	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float gx = event.values[0];
			float gy = event.values[1];
			float gz = event.values[2];
			// Each angle is atan2 of a side component against z. Lying flat, (0, 0, 9.81) gives
			// (0, 0). Tilted so that gx equals gz, x becomes pi/4, about 0.785.
			offset.setXY((float) Math.atan2(gx, gz), (float) Math.atan2(gy, gz));
			SystemContext.getInstance().taskRunner.post(() -> {
				changeSignal.dispatch(null);
				return kotlin.Unit.INSTANCE;
			});
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public Point2 getOffset() {
		return offset;
	}

	/** The wallpaper's shift settings ("enabled", "px"), kept with the source; may be null. */
	public void setShift(JSONObject value) {
		shift = value;
	}

	public void setActive(boolean value) {
		// A repeat call with the same value returns early, so the listener is never registered
		// twice.
		if (active == value) return;
		active = value;
		SensorManager manager = (SensorManager) SystemContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
		if (manager == null) return;
		if (value) {
			Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			// Without a gravity sensor, nothing is registered: the offset keeps its last value and
			// no signal is sent.
			if (sensor != null) manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			manager.unregisterListener(sensorListener);
		}
	}
}
