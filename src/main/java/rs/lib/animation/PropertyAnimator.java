/*
 * The factories store the target, the property name and the values. On start, doStart() resolves
 * the setter and getter by reflection and fixes the start value. Each frame, animateValue()
 * computes the value between the start and the last value, and set() converts it to the setter's
 * parameter type and invokes it. The methods found are cached until the target changes.
 */
package rs.lib.animation;

import android.animation.TypeEvaluator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Animates a property of an object through its setter, found by name: "alpha" is set through
 * setAlpha(). Float, long and object values are kept apart; object values need an evaluator. With
 * a single value the animation runs from the property's current value, read through its getter
 * when the animation starts, to that value.
 */
public class PropertyAnimator extends Animation2 {
	private static final int TYPE_FLOAT = 1;
	private static final int TYPE_LONG = 2;
	private static final int TYPE_OBJECT = 3;

	private Object target;
	private final String property;
	private int type = TYPE_FLOAT;
	/**
	 * An empty default makes create() without values fail in doStart() with IllegalStateException.
	 * The long and object arrays stay null until their setter is called.
	 */
	private float[] floatValues = new float[0];
	private long[] longValues;
	private Object[] objectValues;
	private TypeEvaluator evaluator;
	private float floatStart;
	private long longStart;
	private Object objectStart;
	private Method setter;
	private Method getter;

	/**
	 * Protected, so outside code goes through the factories and subclasses can extend.
	 */
	protected PropertyAnimator(Object target, String property) {
		this.target = target;
		this.property = property;
	}

	/**
	 * An animator with no values yet; they are given later by one of the setXxxValues methods.
	 */
	public static PropertyAnimator create(Object target, String property) {
		return new PropertyAnimator(target, property);
	}

	public static PropertyAnimator ofFloat(Object target, String property, float... values) {
		PropertyAnimator animator = new PropertyAnimator(target, property);
		animator.setFloatValues(values);
		return animator;
	}

	public static PropertyAnimator ofObject(Object target, String property, TypeEvaluator evaluator, Object... values) {
		PropertyAnimator animator = new PropertyAnimator(target, property);
		animator.evaluator = evaluator;
		animator.setObjectValues(values);
		return animator;
	}

	/**
	 * Changing the target clears the cached methods, so the next start resolves them on the new
	 * class; the same target keeps the cache.
	 */
	public void setTarget(Object target) {
		if (this.target == target) return;
		this.target = target;
		setter = null;
		getter = null;
	}

	public Object getTarget() {
		return target;
	}

	public void setFloatValues(float... values) {
		// Each of these setters also switches the type, so the last one called decides which array
		// is used.
		type = TYPE_FLOAT;
		floatValues = values;
	}

	public void setLongValues(long... values) {
		type = TYPE_LONG;
		longValues = values;
	}

	public void setObjectValues(Object... values) {
		type = TYPE_OBJECT;
		objectValues = values;
	}

	public void setEvaluator(TypeEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	@Override
	protected void doStart() {
		resolve();
		if (type == TYPE_FLOAT) {
			if (floatValues.length == 0) throw new IllegalStateException("PropertyAnimator, no values, property=" + property);
			// With one value, the start comes from the getter, which must then return a Number: an
			// alpha of 0.3 with ofFloat(v, "alpha", 1) runs from 0.3 to 1. With more values, only
			// the first and last are used: 0, 5, 10 runs from 0 to 10.
			floatStart = floatValues.length == 1 ? ((Number) get()).floatValue() : floatValues[0];
		} else if (type == TYPE_LONG) {
			if (longValues.length == 0) throw new IllegalStateException("PropertyAnimator, no values, property=" + property);
			longStart = longValues.length == 1 ? ((Number) get()).longValue() : longValues[0];
		} else {
			if (objectValues.length == 0) throw new IllegalStateException("PropertyAnimator, no values, property=" + property);
			objectStart = objectValues.length == 1 ? get() : objectValues[0];
		}
	}

	@Override
	protected void animateValue(float fraction) {
		if (type == TYPE_FLOAT) {
			// Start 2 and end 10 at fraction 0.25 give 4.
			float end = floatValues[floatValues.length - 1];
			set(floatStart + (end - floatStart) * fraction);
		} else if (type == TYPE_LONG) {
			// The value is rounded: start 0 and end 10 at fraction 0.33 give round(3.3) = 3.
			long end = longValues[longValues.length - 1];
			set(longStart + Math.round((end - longStart) * (double) fraction));
		} else {
			Object end = objectValues[objectValues.length - 1];
			set(evaluator.evaluate(fraction, objectStart, end));
		}
	}

	private void resolve() {
		// Resolution happens once per target; the getter is cached alongside the setter.
		if (setter != null) return;
		// "alpha" becomes "Alpha", giving setAlpha, getAlpha and isAlpha.
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		// getMethods() lists public methods only, inherited ones included, so a non-public setter
		// is not found.
		for (Method m : target.getClass().getMethods()) {
			if (m.getParameterTypes().length == 1 && m.getName().equals("set" + suffix)) setter = m;
			if (m.getParameterTypes().length == 0 && (m.getName().equals("get" + suffix) || m.getName().equals("is" + suffix))) getter = m;
		}
		// A missing getter is reported only when a read is needed, that is, when a single value is
		// given.
		if (setter == null) throw new IllegalArgumentException("PropertyAnimator, no setter for property=" + property + ", target=" + target);
	}

	private Object get() {
		if (getter == null) throw new IllegalArgumentException("PropertyAnimator, no getter for property=" + property + ", target=" + target);
		try {
			return getter.invoke(target);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures are rethrown unchecked, so a throwing getter or setter ends the
			// frame with a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private void set(Object value) {
		Class<?> t = setter.getParameterTypes()[0];
		if (value instanceof Number) {
			Number n = (Number) value;
			// Float values arrive boxed as Float and are narrowed to the setter's type: an int
			// setter gets intValue(), so 2.7 becomes 2. Values that are not numbers are passed as
			// they are.
			if (t == float.class || t == Float.class) value = n.floatValue();
			else if (t == double.class || t == Double.class) value = n.doubleValue();
			else if (t == int.class || t == Integer.class) value = n.intValue();
			else if (t == long.class || t == Long.class) value = n.longValue();
		}
		try {
			setter.invoke(target, value);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
