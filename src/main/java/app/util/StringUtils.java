package app.util;

public class StringUtils {
    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** True for a non-null, non-empty string. */
    public static boolean isValid(String text) {
        return !isEmpty(text);
    }
}
