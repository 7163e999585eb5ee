/*
 * Sorts rows that are maps keyed by GroupTitle using MapKeyComparator and Collections.sort. Values
 * must come out in descending order, and a row without the key must go to the end.
 */
package app.chat.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The group list is sorted by the value under one key, highest first (GroupService). */
public class MapKeyComparatorTest {

    /**
     * A null title leaves the key out entirely rather than storing null, which is the case the
     * second test needs.
     */
    private static Map<String, String> row(String title) {
        Map<String, String> map = new HashMap<>();
        if (title != null) map.put("GroupTitle", title);
        return map;
    }

    @Test
    public void sortsByKeyHighestFirst() {
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(row("b"));
        rows.add(row("c"));
        rows.add(row("a"));
        // Input b, c, a must come out as c, b, a.
        Collections.sort(rows, new MapKeyComparator("GroupTitle"));
        assertEquals("c", rows.get(0).get("GroupTitle"));
        assertEquals("b", rows.get(1).get("GroupTitle"));
        assertEquals("a", rows.get(2).get("GroupTitle"));
    }

    @Test
    public void aRowWithoutTheKeySortsLast() {
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(row("a"));
        rows.add(row(null));
        rows.add(row("c"));
        // The row without the key must sort after even the lowest present value, a.
        Collections.sort(rows, new MapKeyComparator("GroupTitle"));
        assertEquals("c", rows.get(0).get("GroupTitle"));
        assertEquals("a", rows.get(1).get("GroupTitle"));
        assertNull(rows.get(2).get("GroupTitle"));
    }
}
