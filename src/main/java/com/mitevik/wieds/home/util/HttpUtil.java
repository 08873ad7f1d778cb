/*
 * Sends blocking form POSTs and GETs over HttpURLConnection with shared timeouts, and reads the
 * whole reply as a UTF-8 string.
 */
package com.mitevik.wieds.home.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP请求工具
 */
public class HttpUtil {

	/**
	 * 以表单方式POST参数，返回应答内容
	 */
	public static String post(String url, List<NameValuePair> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (NameValuePair param : params) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Names and values are URL-encoded as UTF-8 and joined with &, so duuid "a b" and k
			// "x" become duuid=a+b&k=x; a null value is sent as empty.
			body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body is written and closed before read asks for the response.
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	/**
	 * GET请求，返回应答内容
	 */
	public static String get(String url) throws IOException {
		return read(open(url));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each get Constants.REQUEST_TIMEOUT milliseconds, separately.
		conn.setConnectTimeout(Constants.REQUEST_TIMEOUT);
		conn.setReadTimeout(Constants.REQUEST_TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// For a 4xx or 5xx status, getInputStream throws IOException, so callers never see error
		// bodies; disconnect runs either way.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
