/*
 * Data access over one writable SQLite database that the constructor opens through
 * DataBaseOpenHelper and every method then shares through the db field. It inserts, reads, deletes
 * and clears rows in the clientinfo, task, resinfor and sysinfor tables. Most writes run inside a
 * transaction. updateClientInfo nests clearClientInfo and saveClientInfo inside its own
 * transaction, so the delete and the insert commit or roll back together. Dates are stored as
 * epoch milliseconds in long columns and are rebuilt as Date objects on read.
 */
package com.mitevik.wieds.home.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.entity.ResInfor;
import com.mitevik.wieds.home.entity.Task;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DBManager {
	private DataBaseOpenHelper helper;
	private SQLiteDatabase db;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public DBManager(Context context) {
		helper = new DataBaseOpenHelper(context);
		// Opening for writing makes SQLiteOpenHelper run onCreate on first use, so the tables
		// exist before any other method runs.
		db = helper.getWritableDatabase();
	}
	
	/**
	 * 清除数据库，系统初始化后需要操作此方法
	 */
	public void initDB(){
		// Each clear runs and commits in its own transaction, so if a later clear throws, the
		// tables emptied before it stay empty.
		clearSysinfor();
		clearClientInfo();
		clearTasks();
		clearResInfor();
	}

	/**
	 * 保存客户端信息
	 * @param info
	 */
	public void saveClientInfo(ClientInfo info) {
		db.beginTransaction();
		try {
			// Values are positional and must follow the clientinfo column order in
			// DataBaseOpenHelper: origId, orgName, orgUUID, deviceId, deviceCode, deviceUUID,
			// lineName, desc.
			db.execSQL("INSERT INTO clientinfo VALUES(?,?,?,?,?,?,?,?)", new Object[] {
					info.getOrgId(),
					info.getOrgName(),
					info.getOrgUUID(),
					info.getDeviceId(),
					info.getDeviceCode(),
					info.getDeviceUUID(),
					info.getLineName(),
					info.getDesc()
					});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 更新客户端信息
	 * @param info
	 */
	public void updateClientInfo(ClientInfo info) {
		// The nested transactions in clearClientInfo and saveClientInfo join this one. If either
		// ends without being marked successful, the whole outer transaction rolls back and the old
		// row is kept.
		db.beginTransaction();
		try {
			this.clearClientInfo();
			this.saveClientInfo(info);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 获取客户端信息
	 * @return
	 */
	public ClientInfo getClientInfo() {
		Cursor cursor = db.rawQuery("SELECT * FROM clientinfo ", null);
		cursor.moveToFirst();
		ClientInfo ret = null;
		// An empty table leaves the cursor after the last row, so the method returns null. When
		// several rows exist, only the first is read; updateClientInfo keeps the table at one row.
		if (!cursor.isAfterLast()) {
			ret = new ClientInfo();
			// The schema names this column origId, not orgId.
			ret.setOrgId(cursor.getInt(cursor.getColumnIndex("origId")));
			ret.setOrgName(cursor.getString(cursor.getColumnIndex("orgName")));
			ret.setOrgUUID(cursor.getString(cursor.getColumnIndex("orgUUID")));
			ret.setDeviceId(cursor.getInt(cursor.getColumnIndex("deviceId")));
			ret.setDeviceCode(cursor.getString(cursor.getColumnIndex("deviceCode")));
			ret.setDeviceUUID(cursor.getString(cursor.getColumnIndex("deviceUUID")));
			ret.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
			ret.setLineName(cursor.getString(cursor.getColumnIndex("lineName")));
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * 清除客户端表的数据
	 */
	public void clearClientInfo() {
		db.beginTransaction();
		try {
			db.execSQL("delete from clientinfo ");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 添加任务
	 * 
	 * @param list
	 */
	public void addTasks(List<Task> list) {
		// A null or empty list returns before any transaction is opened.
		if (list == null || list.size() == 0)
			return;
		db.beginTransaction();
		try {
			for (Task task : list) {
				// Positional values follow the task table's column order, from serverId through
				// fileCount.
				db.execSQL("INSERT INTO task VALUES(?,?,?,?,?,?,?,?,?,?)", new Object[] {
						task.getServerId(), 
						task.getOrder(),
						task.getResType(),
						task.getNeedDownload(),
						task.getResId(), 
						task.getDesc(), 
						task.getUrl(),
						task.getExecTime(),
						(task.getUpdateTime() == null ? null : task.getUpdateTime().getTime()),
						task.getFileCount() });
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取全部任务
	 * 
	 * @return
	 */
	public List<Task> getTasks() {
		Cursor cursor = db.rawQuery("SELECT * FROM task order by displayOrder asc", null);
		LinkedList<Task> ret = new LinkedList<Task>();
		// moveToNext starts before the first row and visits each row in turn. An empty table
		// yields an empty list, never null.
		while (cursor.moveToNext()) {
			Task task = new Task();
			task.setServerId(cursor.getInt(cursor.getColumnIndex("serverId")));
			task.setOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
			task.setResType(cursor.getString(cursor.getColumnIndex("resType")));
			task.setNeedDownload(cursor.getInt(cursor.getColumnIndex("needDownload")));
			task.setResId(cursor.getInt(cursor.getColumnIndex("resId")));
			task.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
			task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			task.setExecTime(cursor.getLong(cursor.getColumnIndex("execTime")));
			// The isNull check keeps a NULL column from becoming Date(0).
			task.setUpdateTime(cursor.isNull(cursor.getColumnIndex("updateTime")) ? null : new Date(cursor.getLong(cursor.getColumnIndex("updateTime"))));
			task.setFileCount(cursor.getInt(cursor.getColumnIndex("fileCount")));
			ret.add(task);
		}
		cursor.close();
		return ret;
	}

	/**
	 * 清除任务表的数据
	 */
	public void clearTasks() {
		db.beginTransaction();
		try {
			db.execSQL("delete FROM task;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 根据任务ID删除任务
	 */
	public void delTask(int serverId) {
		// serverId is not a key, so this removes every row with that id. It runs without a
		// transaction.
		db.delete("task", "serverId = ?", new String[] { String.valueOf(serverId) });
	}

	/**
	 * 删除多个任务
	 * 
	 * @param tasks
	 */
	public void delTasks(List<Task> tasks) {
		if (tasks == null || tasks.size() == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (Task task : tasks) {
				// All deletes share one transaction, so either every listed task is removed or
				// none is.
				db.delete("task", "serverId = ?", new String[] { String.valueOf(task.getServerId()) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 保存资源信息
	 * 
	 * @param resinfor
	 */
	public void saveResInfor(ResInfor resinfor) {
		db.beginTransaction();
		try {
			db.execSQL("INSERT INTO resinfor VALUES(?,?,?,?,?,?,?,?,?)", new Object[] {
					resinfor.getResId(),
					resinfor.getDesc(), 
					resinfor.getFileSize(), 
					resinfor.getFileName(),
					resinfor.getResType(), 
					resinfor.getUpdateTime().getTime(),
					resinfor.getFileNo(),
					resinfor.getFileCount(),
					resinfor.getZipFileName()});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取资源信息
	 * 
	 * @return
	 */
	public ResInfor getResInfor(int resId, String resType) {
		Cursor cursor = db.rawQuery("SELECT * FROM resinfor WHERE resId = ? and resType=?", 
				new String[] { String.valueOf(resId), resType });

		ResInfor ret = null;
		// Only the first row matching both resId and resType is read. The method returns null when
		// no row matches.
		if (cursor.moveToFirst()) {
			ResInfor resInfor = new ResInfor();
			resInfor.setResId(cursor.getInt(cursor.getColumnIndex("resId")));
			resInfor.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
			resInfor.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
			resInfor.setResType(cursor.getString(cursor.getColumnIndex("resType")));
			resInfor.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
			resInfor.setUpdateTime(new Date(cursor.getLong(cursor.getColumnIndex("updateTime"))));
			resInfor.setFileNo(cursor.getString(cursor.getColumnIndex("fileNo")));
			resInfor.setFileCount(cursor.getInt(cursor.getColumnIndex("fileCount")));
			resInfor.setZipFileName(cursor.getString(cursor.getColumnIndex("zipFileName")));
			ret = resInfor;
		}
		cursor.close();
		return ret;
	}

	/**
	 * 根据资源ID和资源类型删除资源信息
	 */
	public void delResInfor(int resId, String resType) {
		// Removes every row matching the resId and resType pair, outside any transaction.
		db.delete("resinfor", "resId = ? and resType = ?", new String[] { String.valueOf(resId), resType});
	}

	/**
	 * 清除资源信息表的数据
	 */
	public void clearResInfor() {
		db.beginTransaction();
		try {
			db.execSQL("delete FROM resinfor;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取JPush的注册ID
	 * 
	 * @return
	 */
	public String getJPushRegisterId() {
		// saveJPushRegisterId keeps one row with this name; returns its value, or null when there
		// is none.
		Cursor cursor = db.rawQuery("SELECT * FROM sysinfor  WHERE name = ?", new String[] { Constants.JPUSH_REGISTER_ID_NAME });
		cursor.moveToFirst();
		String ret = null;
		if (!cursor.isAfterLast()) {
			ret = cursor.getString(cursor.getColumnIndex("value"));
		}
		cursor.close();
		return ret;
	}

	/**
	 * 保存JPush的注册ID
	 */
	public void saveJPushRegisterId(String value) {
		// The delete and insert share one transaction, so a failed insert restores the previous id
		// row.
		db.beginTransaction();
		try {
			// NULL id lets AUTOINCREMENT assign it. Earlier rows with the same name are removed
			// first.
			db.delete("sysinfor", "name = ?", new String[] { Constants.JPUSH_REGISTER_ID_NAME });
			db.execSQL("INSERT INTO sysinfor VALUES (NULL, ?, ?)", new Object[] {
					Constants.JPUSH_REGISTER_ID_NAME,
					value});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 清除系统设置表的数据
	 */
	public void clearSysinfor() {
		db.beginTransaction();
		try {
			// This also removes the stored JPush registration id.
			db.execSQL("delete FROM sysinfor;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


}
