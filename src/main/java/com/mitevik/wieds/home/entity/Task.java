/*
 * Represents one scheduled display item. It loads a device's whole list by posting the device UUID
 * and parsing the reply as a JSON array of Task objects, reading updateTime in the yyyy-MM-dd
 * HH:mm:ss pattern.
 */
package com.mitevik.wieds.home.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mitevik.wieds.home.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 显示任务
 */
public class Task {
	private int serverId;
	private int order;
	private String resType;
	private int needDownload;
	private int resId;
	private String desc;
	private String url;
	private long execTime;
	private Date updateTime;
	private int fileCount;

	/**
	 * 从服务器获取设备所在线路的任务列表
	 * 
	 * @param url
	 * @param deviceUUID
	 * @return
	 * @throws IOException
	 */
	public static List<Task> getTaskListFrom(String url, String deviceUUID) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("duuid", deviceUUID));
		String str = HttpUtil.post(url, params);
		// There is no blank-reply check here: Gson gives null for an empty string, so callers can
		// receive null instead of a list. A 4xx or 5xx reply throws IOException inside HttpUtil
		// before any parsing.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(str,
				new TypeToken<List<Task>>() {}.getType());
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public int getNeedDownload() {
		return needDownload;
	}

	public void setNeedDownload(int needDownload) {
		this.needDownload = needDownload;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getExecTime() {
		return execTime;
	}

	public void setExecTime(long execTime) {
		this.execTime = execTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}
}
