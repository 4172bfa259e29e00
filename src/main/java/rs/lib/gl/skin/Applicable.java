/*
 * Has one abstract method, so a lambda or a method reference can implement it.
 */
package rs.lib.gl.skin;

/**
 * Something that lays itself out on demand: apply() brings it up to date with what was
 * invalidated since the last apply.
 */
public interface Applicable {
	void apply();
}
