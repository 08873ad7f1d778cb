/*
 * Carries only the server's APK version code, readable but not settable.
 */
package com.mitevik.wieds.home.entity;

/**
 * 服务器上APK的版本
 */
public class Version {
	private int versionCode;

	public int getVersionCode() {
		return versionCode;
	}
}
