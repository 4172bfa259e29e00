/*
 * Loop helpers over lists that take a callback object instead of a lambda. Before each call, the
 * helper writes the current element into the object's public field (item or value), then calls its
 * abstract method, which reads that field. Filter drives filter, first, indexOf and lastIndexOf;
 * Mapper drives map; Scorer drives minBy; IndexedBody drives forEach and forEachIndexed.
 */
package rs.lib.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListUtils {
	
	public static abstract class Scorer<E> {
		
		public E value;
		
		/**
		 * Reads value, which minBy sets just before each call; lower scores win.
		 */
		protected abstract int score();
		
	}
	
	/**
	 * Mutable condition object
	 */
	public static abstract class Filter<E> {
		
		public E item;
		
		public E getItem() {
			return item;
		}
		
		protected abstract boolean condition();
		
	}
	
	public static final <T, R> List<R> map(List<T> x, Mapper<T,R> transform) {
		List<R> result = new ArrayList<R>(x.size());
		for (int i = 0, count = x.size(); i < count; i++) {
			transform.value = x.get(i);
			R item = transform.transform();
			// A null result drops the element, so mapping three items where one yields null
			// returns a list of two.
			if (item == null) continue;
			result.add(item);
		}
		
		return result;
	}
	
	public static abstract class Mapper<T, R> {
		
		public T value;
		
		protected abstract R transform();
	}
	
	public static abstract class IndexedBody<E> implements Runnable {
		
		public E item;
		/**
		 * Only forEachIndexed sets this; forEach leaves it as it was, which is -1 on a fresh body.
		 */
		public int index = -1;
		
		public E getItem(){
			return item;
		}
	}
	
	public static final <T> void forEach(Collection<T> list, IndexedBody<T> body) {
		Iterator<T> i = list.iterator();
		while (i.hasNext()) {
			body.item = i.next();
			body.run();
		}
	}
	
	public static final <T> void forEachIndexed(List<T> list, IndexedBody<T> body) {
		for (int i = 0, count = list.size(); i < count; i++) {
			body.item = list.get(i);
			body.index = i;
			body.run();
		}
	}
	
	public static final <T> List<T> filter(List<T> list, Filter<T> filter) {
		List<T> result = new ArrayList<T>(list.size());
		for (int i = 0, count = list.size(); i < count; i++) {
			filter.item = list.get(i);
			if (filter.condition()) result.add(filter.item);
		}
		return result;
	}
	
	
	/**
	 * Returns the first matching element, or null when none matches, so a null result does not
	 * tell a missing match from a matching null element.
	 */
	public static <T> T first(List<T> list, Filter<T> filter) {
		for (int i = 0, count = list.size(); i < count; i++) {
			filter.item = list.get(i);
			if (filter.condition()) return filter.item;
		}
		return null;
	}
	
	public static final <T> int lastIndexOf(List<T> list, Filter<T> filter) {
		if (list.isEmpty()) return -1;

		for (int i = list.size() - 1; i >= 0; i--) {
			filter.item = list.get(i);
			if (filter.condition()) return i;
		}
		return -1;
	}
	
	public static final <T> int indexOf(List<T> list, Filter<T> filter) {
		for (int i = 0, count = list.size(); i < count; i++) {
			filter.item = list.get(i);
			if (filter.condition()) return i;
		}
		return -1;
	}

	/**
	 * The list must be non-empty, since get(0) runs before the loop. Because the comparison is
	 * strict, the earliest element wins on equal scores: scores 3, 1, 1 return the second element.
	 */
	public static final <T> T minBy(List<T> list, Scorer<T> scorer) {
		scorer.value = list.get(0);
		T minItem = scorer.value;
		int min = scorer.score();

		for (int i = 0, count = list.size(); i < count; i++) {
			scorer.value = list.get(i);
			
			if (scorer.score() < min) {
				min = scorer.score();
				minItem = scorer.value;
			}
		}

		return minItem;
	}
}
