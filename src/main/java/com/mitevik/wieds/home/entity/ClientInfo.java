/*
 * Holds a device's registration as the server returns it, and fetches it by posting the device
 * UUID and letting Gson fill fields by name from the JSON reply. isSame and copyValue cover the
 * same eight fields. A freshly fetched copy can therefore be compared with a held one and, when
 * they differ, written into it in place.
 */
package com.mitevik.wieds.home.entity;

import com.google.gson.Gson;
import com.mitevik.wieds.home.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 客户端（设备）信息
 */
public class ClientInfo {
	private int orgId;
	private String orgName;
	private String orgUUID;
	private int deviceId;
	private String deviceCode;
	private String deviceUUID;
	private String lineName;
	private String desc;

	/**
	 * 从服务器获取客户端信息，服务器无应答内容时返回null
	 * 
	 * @param url
	 * @param deviceUUID
	 * @return
	 * @throws IOException
	 */
	public static ClientInfo getFromService(String url, String deviceUUID) throws IOException {
		// The UUID goes out as the single form field duuid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("duuid", deviceUUID));
		String str = HttpUtil.post(url, params);
		// A null, empty or whitespace-only body counts as no answer, so callers get null rather
		// than a parse of nothing.
		if (str == null || str.trim().isEmpty()) {
			return null;
		}
		// JSON keys missing from the reply leave the int fields at 0 and the strings null.
		return new Gson().fromJson(str, ClientInfo.class);
	}

	/**
	 * 所有字段都相等时返回true
	 */
	public boolean isSame(ClientInfo info) {
		// Strings are compared through Objects.equals, so two nulls count as equal; a null
		// argument gives false.
		return info != null && orgId == info.orgId && Objects.equals(orgName, info.orgName)
				&& Objects.equals(orgUUID, info.orgUUID) && deviceId == info.deviceId
				&& Objects.equals(deviceCode, info.deviceCode) && Objects.equals(deviceUUID, info.deviceUUID)
				&& Objects.equals(lineName, info.lineName) && Objects.equals(desc, info.desc);
	}

	/**
	 * 复制所有字段的值
	 */
	public void copyValue(ClientInfo info) {
		// info must not be null; every field is overwritten, nulls included.
		orgId = info.orgId;
		orgName = info.orgName;
		orgUUID = info.orgUUID;
		deviceId = info.deviceId;
		deviceCode = info.deviceCode;
		deviceUUID = info.deviceUUID;
		lineName = info.lineName;
		desc = info.desc;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgUUID() {
		return orgUUID;
	}

	public void setOrgUUID(String orgUUID) {
		this.orgUUID = orgUUID;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
