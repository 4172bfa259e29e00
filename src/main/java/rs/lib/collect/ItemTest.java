/*
 * Predicate interface that answers true or false for a single item.
 */
package rs.lib.collect;

public interface ItemTest<T> {
	boolean test(T x);
}
