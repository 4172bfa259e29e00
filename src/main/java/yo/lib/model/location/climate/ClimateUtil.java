/*
 * Holds only a constant; its string value is what is matched, not the field name.
 */
package yo.lib.model.location.climate;

/**
 * Climate ids a landscape can declare.
 */
public class ClimateUtil {
	public static final String MEDITERRANIAN = "mediterranean";
}
