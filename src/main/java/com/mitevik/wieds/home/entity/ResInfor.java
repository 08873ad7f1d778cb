/*
 * Describes a downloadable resource and fetches it with a plain GET, parsing the JSON reply with
 * Gson.
 */
package com.mitevik.wieds.home.entity;

import com.google.gson.GsonBuilder;
import com.mitevik.wieds.home.util.HttpUtil;

import java.io.IOException;
import java.util.Date;

/**
 * 资源信息
 */
public class ResInfor {
	private int resId;
	private String desc;
	private long fileSize;
	private String fileName;
	private String resType;
	/**
	 * Parsed from text in the yyyy-MM-dd HH:mm:ss pattern set in getFromService; text in another
	 * format fails the whole parse.
	 */
	private Date updateTime;
	private String fileNo;
	private int fileCount;
	private String zipFileName;

	/**
	 * 从服务器获取资源信息，服务器无应答内容时返回null
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static ResInfor getFromService(String url) throws IOException {
		String str = HttpUtil.get(url);
		// Blank or whitespace-only replies yield null instead of an empty object.
		if (str == null || str.trim().isEmpty()) {
			return null;
		}
		// The pattern has no zone, so updateTime text is read as local time. A reply that is not
		// this object's JSON throws Gson's unchecked JsonSyntaxException rather than IOException.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(str, ResInfor.class);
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

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getFileNo() {
		return fileNo;
	}

	public void setFileNo(String fileNo) {
		this.fileNo = fileNo;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public void setZipFileName(String zipFileName) {
		this.zipFileName = zipFileName;
	}
}
