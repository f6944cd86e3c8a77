/*
 * Treats null and zero-length strings alike as empty; whitespace-only text is not.
 */
package com.velsaro.util;

/**
 * 类型判断
 */
public class TypeConvert {

    /**
     * null或空字符串
     */
    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }
}
