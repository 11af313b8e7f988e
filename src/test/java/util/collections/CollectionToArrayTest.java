/*
 * Tests both forms of CollectionToArrayKt.toArray, with and without a target array, using
 * collections whose size() disagrees with what their iterator yields, so each result shows which
 * of the two the copying follows.
 */
package util.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CollectionToArrayTest {

    /** Reports one size and iterates over other elements, as a collection changing underneath does. */
    private static AbstractCollection<Object> sized(int size, List<Object> elements) {
        return new AbstractCollection<Object>() {
            @Override
            public Iterator<Object> iterator() {
                return elements.iterator();
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Test
    public void toArrayKeepsIterationOrderAndFollowsTheIterator() {
        assertArrayEquals(new Object[]{"a", "b", "c"}, CollectionToArrayKt.toArray(Arrays.asList("a", "b", "c")));
        // size() says 5 but only two elements come, and the result has length 2 with no null
        // padding. With size 3 and five elements all five are kept, and an empty iterator gives an
        // empty array despite size 2.
        assertArrayEquals(new Object[]{"a", "b"}, CollectionToArrayKt.toArray(sized(5, Arrays.asList("a", "b"))));
        assertArrayEquals(new Object[]{1, 2, 3, 4, 5},
                CollectionToArrayKt.toArray(sized(3, Arrays.asList(1, 2, 3, 4, 5))));
        assertEquals(0, CollectionToArrayKt.toArray(sized(2, Arrays.asList())).length);
    }

    @Test
    public void toArrayIntoFillsALongArrayOrMakesOneOfItsType() {
        String[] longer = {"x", "x", "x", "x"};
        // A target longer than the collection is filled in place and returned as is. The slot
        // after the last element becomes null and later slots keep their "x".
        assertSame(longer, CollectionToArrayKt.toArray(Arrays.asList("a", "b"), longer));
        assertArrayEquals(new String[]{"a", "b", null, "x"}, longer);

        // A target that is too short leads to a new array of its runtime type, String[], not
        // Object[]. The next case shows that array still grows past the reported size of 2.
        Object[] made = CollectionToArrayKt.toArray(Arrays.asList("a", "b", "c"), new String[1]);
        assertEquals(String[].class, made.getClass());
        assertArrayEquals(new String[]{"a", "b", "c"}, made);
        assertArrayEquals(new String[]{"a", "b", "c", "d"},
                CollectionToArrayKt.toArray(sized(2, Arrays.asList("a", "b", "c", "d")), new String[2]));
    }
}
