/*
 * Treats null and whitespace-only strings as empty, via trim.
 */
package com.mitevik.wieds.home.jpush;

/**
 * JPush 相关的工具
 */
public class ExampleUtil {

	/**
	 * null或空白字符串时返回true
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
