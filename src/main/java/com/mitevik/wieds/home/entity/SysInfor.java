/*
 * Reports the device's JPush registration ID to the server as a form POST of duuid and jprid, and
 * ignores the reply body.
 */
package com.mitevik.wieds.home.entity;

import com.mitevik.wieds.home.util.Constants;
import com.mitevik.wieds.home.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统信息
 */
public class SysInfor {

	/**
	 * 把JPush的注册ID发送到服务器
	 * 
	 * @param deviceUUID
	 * @param rid
	 * @throws IOException
	 */
	public static void registerJP(String deviceUUID, String rid) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("duuid", deviceUUID));
		params.add(new BasicNameValuePair("jprid", rid));
		// This is a blocking call whose network or HTTP errors surface as IOException, so it must
		// run off the main thread.
		HttpUtil.post(Constants.UPLOAD_JPUSHRID_URL, params);
	}
}
