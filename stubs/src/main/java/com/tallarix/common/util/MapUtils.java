// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Typed reads from a map of loosely typed values, such as a parsed JSON object. Numbers may be any
 * Number or numeric text; a missing or unreadable value gives the default.
 */
public class MapUtils {

    private MapUtils() { }

    public static String stringFromMap(Map<String, Object> map, String key) {
        return stringFromMap(map, key, null);
    }

    public static String stringFromMap(Map<String, Object> map, String key, String defaultValue) {
        Object value = valueOf(map, key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * A list or array gives the text of each element; a single value gives one text.
     */
    public static String[] stringsFromMap(Map<String, Object> map, String key) {
        Object[] values = arrayFromMap(map, key);
        if (values == null) {
            String value = stringFromMap(map, key);
            return value == null ? null : new String[] { value };
        }
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i] == null ? null : values[i].toString();
        }
        return strings;
    }

    public static boolean stringCompInMap(Map<String, Object> map, String key, String value) {
        String text = stringFromMap(map, key);
        return text != null && text.equals(value);
    }

    public static Boolean booleanFromMap(Map<String, Object> map, String key, Boolean defaultValue) {
        Object value = valueOf(map, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static int intFromMap(Map<String, Object> map, String key, int defaultValue) {
        BigDecimal number = numberFromMap(map, key);
        return number == null ? defaultValue : number.intValue();
    }

    public static long longFromMap(Map<String, Object> map, String key, long defaultValue) {
        BigDecimal number = numberFromMap(map, key);
        return number == null ? defaultValue : number.longValue();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapFromMap(Map<String, Object> map, String key) {
        Object value = valueOf(map, key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static Object[] arrayFromMap(Map<String, Object> map, String key) {
        Object value = valueOf(map, key);
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        return value instanceof Object[] ? (Object[]) value : null;
    }

    private static Object valueOf(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    private static BigDecimal numberFromMap(Map<String, Object> map, String key) {
        Object value = valueOf(map, key);
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
