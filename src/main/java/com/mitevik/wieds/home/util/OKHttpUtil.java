/*
 * Posts a form synchronously with a shared OkHttp client and returns the reply body as a string,
 * or null on an I/O failure.
 */
package com.mitevik.wieds.home.util;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用OkHttp发送请求
 */
public class OKHttpUtil {
	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * 以表单方式POST参数，返回应答内容；没有应答时返回null
	 */
	public static String postRequest(String url, List<NameValuePair> params) {
		FormBody.Builder form = new FormBody.Builder();
		for (NameValuePair param : params) {
			form.add(param.getName(), param.getValue());
		}
		Request request = new Request.Builder().url(url).post(form.build()).build();
		try (Response response = client.newCall(request).execute()) {
			// The body is returned whatever the status code, so a 404 page comes back as text; the
			// call blocks the calling thread.
			return response.body().string();
		} catch (IOException e) {
			return null;
		}
	}
}
