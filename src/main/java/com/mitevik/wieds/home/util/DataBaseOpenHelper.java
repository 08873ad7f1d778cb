/*
 * Creates and opens the app's SQLite database, named APP_NAME plus "_db" at version 1, and defines
 * the four tables that DBManager uses. SQLiteOpenHelper calls onCreate the first time the file is
 * opened. onUpgrade is empty, so raising DATABASE_VERSION alters no schema.
 */
package com.mitevik.wieds.home.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

	/** 版本 */
	private static final int DATABASE_VERSION = 1;
	/** 数据库名称 */
	private static final String DB_NAME = Constants.APP_NAME + "_db";

	public DataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 按缺省数据库名称和缺省版本号创建数据库
	 * 
	 * @param context
	 */
	public DataBaseOpenHelper(Context context) {
		// For example, "wieds" + "_db" gives the file name "wieds_db".
		this(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is assigned automatically; each row holds one name and value pair.
		db.execSQL("CREATE TABLE IF NOT EXISTS sysinfor(id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar(20),value varchar(500))");
		// desc is quoted because DESC is an SQL keyword. This column order fixes the positional
		// INSERT in DBManager.addTasks.
		db.execSQL("CREATE TABLE IF NOT EXISTS task(serverId INTEGER "
				+ ",displayOrder INTEGER, resType varchar(20),needDownload INTEGER"
				+ ",  resId INTEGER, \"desc\" varchar(200), url varchar(200), execTime INTEGER, updateTime long, fileCount INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS resinfor(resId INTEGER "
				+ ", \"desc\" varchar(200),fileSize INTEGER"
				+ ",  fileName varchar(100),resType varchar(20), updateTime long"
				+ ",  fileNo varchar(100),fileCount INTEGER, zipFileName varchar(100))");
		// The first column is spelled origId, and DBManager reads it by that name.
		db.execSQL("CREATE TABLE IF NOT EXISTS clientinfo(origId INTEGER, orgName varchar(200)"
				+ ", orgUUID varchar(8),  deviceId INTEGER, deviceCode varchar(10)"
				+ ", deviceUUID varchar(32), lineName varchar(32), \"desc\" varchar(200) )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
