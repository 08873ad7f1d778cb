/*
 * Extracts zip archives and deletes directory trees using only java.io and java.util.zip.
 */
package com.mitevik.wieds.home.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩文件工具
 */
public class FileZip {

	/**
	 * 把zip文件的所有条目解压到destDir
	 */
	public static void unZip(File zip, String destDir) {
		byte[] buf = new byte[8192];
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Entries can come without a preceding directory entry, so the parents are created
				// for each file.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					int len;
					// On ZipInputStream, read returns -1 at the end of the current entry, not at
					// the end of the archive.
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				}
			}
		} catch (IOException e) {
			// Errors are printed, not thrown, so the method returns normally even when extraction
			// stopped partway.
			e.printStackTrace();
		}
	}

	/**
	 * 删除目录及其中所有文件
	 */
	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Children are deleted first because File.delete fails on a non-empty
					// directory.
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
