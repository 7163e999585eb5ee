package app.chat.common;

import java.util.Comparator;
import java.util.Map;

/**
 * Sorts maps by the string value under key, highest first.
 */
public class MapKeyComparator implements Comparator<Map<String, String>> {
    private final String key;

    public MapKeyComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, String> first,
                       Map<String, String> second) {
        String firstValue = first.get(key);
        String secondValue = second.get(key);
        // A map that lacks the key sorts after every map that has it; two such maps compare equal
        // and keep their relative order in a stable sort.
        if( firstValue != null && secondValue != null)
            return secondValue.compareTo(firstValue);
        else
            return Boolean.compare(firstValue == null, secondValue == null);
    }
}
