/*
 * Appends timestamped lines to the CLIENT_LOG file in the app's external files directory, opening
 * and closing the file on each call.
 */
package com.mitevik.wieds.home.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把错误信息追加到应用外部文件目录下的日志文件
 */
public class LoggerManager {
	private Context context;

	public LoggerManager(Context context) {
		this.context = context;
	}

	public void log(String msg) {
		File file = new File(context.getExternalFilesDir(null), Constants.CLIENT_LOG);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(time + " " + msg + "\n");
		} catch (IOException e) {
			// A failed write is printed and dropped, so logging never throws to the caller.
			e.printStackTrace();
		}
	}
}
