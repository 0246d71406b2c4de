package com.ixnenor.wh.rpc;

import java.util.Map;

/**
 * Utility functions to manipulate untyped maps converted from Variants by XMLRPC library
 * */
public class Util {
    /**
     * Returns FALSE for any non-Map input, including null, instead of throwing.
     */
    public static Boolean isMapWithKey(Object object, String key) {
        if (!(object instanceof Map)) return Boolean.FALSE;
        // This cast is unchecked: only the Map type is tested, not the key or value types.
        Map<String, Object> map = (Map<String, Object>) object;
        return map.containsKey(key);
    }

    public static Boolean asMapWithValueEquals(Object object, String key, Object value) {
        if(!isMapWithKey(object, key)) return Boolean.FALSE;
        Map<String, Object> map = (Map<String, Object>) object;
        Object res = map.get(key);
        // A key mapped to null never counts as equal, even when value is null.
        if (res == null) return Boolean.FALSE;
        return res.equals(value);
    }

    /**
     * defaultValue is used for non-Map input and for a missing key.
     */
    public static <T> T asMapGetT(Object object, String key, T defaultValue) {
        if (!(object instanceof Map)) return defaultValue;
        Map<String, Object> map = (Map<String, Object>) object;
        return (T) map.getOrDefault(key, defaultValue);
    }

    public static Object asMapGet(Object object, String key, Object defaultValue) {
        if (!(object instanceof Map)) return defaultValue;
        Map<String, Object> map = (Map<String, Object>) object;
        return map.getOrDefault(key, defaultValue);
    }

    /**
     * @TODO: an improved version should take into a class and retrieve the attached converter for conversion purpose
     * */

    public static String asMapGetString(Object object, String key, String defaultValue) {
        Object res = asMapGet(object, key, defaultValue);
        // A missing key yields defaultValue; a null one makes toString throw NullPointerException.
        return res.toString();
    }

    public static Integer asMapGetInteger(Object object, String key, Integer defaultValue) {
        Object res = asMapGet(object, key, defaultValue);
        // Throws ClassCastException when the stored value is not an Integer, e.g. a Double.
        return (Integer) res;
    }
}
