/*
 * Callback interface that takes one item of type T and returns nothing.
 */
package rs.lib.collect;

public interface ItemAction<T> {
	void call(T item);
}
