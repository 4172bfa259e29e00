/*
 * Plain JUnit tests of ListUtils' filter, first, indexOf, lastIndexOf, map and minBy. Each is
 * driven by an anonymous Filter, Mapper or Scorer subclass that reads the current element from an
 * inherited field, item or value, instead of a parameter.
 */
package rs.lib.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ListUtilsTest {

	/**
	 * The condition reads the element under test from the inherited item field.
	 */
	private static ListUtils.Filter<String> startsWith(final String prefix) {
		return new ListUtils.Filter<String>() {
			@Override
			protected boolean condition() {
				return item.startsWith(prefix);
			}
		};
	}

	@Test
	public void filterFindAndIndexFollowTheCondition() {
		List<String> list = Arrays.asList("oak", "pine", "olive", "elm");
		assertEquals(Arrays.asList("oak", "olive"), ListUtils.filter(list, startsWith("o")));
		// first returns the first element that matches, or null when none does.
		assertEquals("olive", ListUtils.first(list, startsWith("ol")));
		assertNull(ListUtils.first(list, startsWith("x")));
		assertEquals(0, ListUtils.indexOf(list, startsWith("o")));
		// lastIndexOf gives 2 for olive, the later of the two o-words; an empty list gives -1.
		assertEquals(2, ListUtils.lastIndexOf(list, startsWith("o")));
		assertEquals(-1, ListUtils.lastIndexOf(Collections.<String>emptyList(), startsWith("o")));
	}

	@Test
	public void mapDropsNullsAndMinByKeepsTheEarliestTie() {
		List<String> list = Arrays.asList("ab", "c", "de", "f");
		List<Integer> lengths = ListUtils.map(list, new ListUtils.Mapper<String, Integer>() {
			@Override
			protected Integer transform() {
				// Returning null drops the element: only "ab" and "de" map, giving [2, 2].
				return value.length() > 1 ? value.length() : null;
			}
		});
		assertEquals(Arrays.asList(2, 2), lengths);
		String shortest = ListUtils.minBy(list, new ListUtils.Scorer<String>() {
			@Override
			protected int score() {
				return value.length();
			}
		});
		// The lowest score wins: "c" and "f" both score 1, and the earlier "c" is kept.
		assertEquals("c", shortest);
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void minByOnAnEmptyListThrows() {
		// An empty list makes minBy throw IndexOutOfBoundsException instead of returning null.
		ListUtils.minBy(Collections.<String>emptyList(), new ListUtils.Scorer<String>() {
			@Override
			protected int score() {
				return 0;
			}
		});
	}
}
