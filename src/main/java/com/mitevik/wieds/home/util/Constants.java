/*
 * Shared constants: client endpoint URLs built by appending a path to SERVER_ROOT, package and APK
 * file names, a log file name, a request timeout, the base of the database name, and the sysinfor
 * key under which DBManager stores the JPush registration id.
 */
package com.mitevik.wieds.home.util;

public class Constants {

	/**
	 * Every URL below is this root plus a path, so changing it moves all endpoints together.
	 */
	public final static String SERVER_ROOT = "https://www.server.example";
	
	public final static String CHECK_STATUS_URL = SERVER_ROOT + "/client/checkstatus";
	public final static String GET_TASKS_URL = SERVER_ROOT + "/client/gettasks";
	public final static String GET_RESOURCE_INFO_URL = SERVER_ROOT + "/client/getresinfo";
	public final static String GET_RESOURCE_URL = SERVER_ROOT + "/client/getres";
	public final static String CLIENT_INIT_URL = SERVER_ROOT + "/client/sysinit";
	public final static String CLIENT_INFO_URL = SERVER_ROOT + "/client/getclientinfo";
	public final static String UPLOAD_JPUSHRID_URL = SERVER_ROOT + "/client/uploadjprid";
	
	
	public static final String APK_DOWNLOAD_URL = SERVER_ROOT + "/client/getapk";
	public static final String VERSION_DOWNLOAD_URL = SERVER_ROOT + "/clientapk/version.json";
	

	public static final String COMMAND_SYSTEM_PREFIX = "ls";

	public static final String CLIENT_LOG = "errorMsg.abox";

	public static final String WIEDS_PKG_NAME = "com.mitevik.wieds.home";
	public static final String WIEDS_APK_NAME = "wieds.apk";

	public final static Integer REQUEST_TIMEOUT = 3000;

	/**
	 * DataBaseOpenHelper appends "_db" to this to name the database file.
	 */
	public final static String APP_NAME = "wieds";

	public final static String JPUSH_REGISTER_ID_NAME = "jpushRegisterId";
}
