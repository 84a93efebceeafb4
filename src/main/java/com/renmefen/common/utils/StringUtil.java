/*
 * Tests whether any object is empty by way of its toString form.
 */
package com.renmefen.common.utils;

public class StringUtil {

	/**
	 * null或空字符串为空
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}

}
