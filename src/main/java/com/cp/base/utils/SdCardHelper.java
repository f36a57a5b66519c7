/*
 * Reads and writes whole files on external storage only while it is mounted, and lists every file
 * under a path by recursion. It holds no state, and each call checks the storage state itself.
 */
package com.cp.base.utils;

import android.os.Environment;

import com.cp.cls_business.app.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SdCardHelper {

	private boolean isExternalMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns an empty string when storage is not mounted, so callers must check the result before
	 * building paths on it.
	 */
	public String getRootPath() {
		return isExternalMounted() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : "";
	}

	public byte[] readDataFromSdCard(String filePath) {

		// 判断sdcard有没有挂在
		byte[] result = null;
		// Returns null when storage is unmounted, the path is missing or is not a regular file, or
		// reading fails; otherwise it returns the whole file, read in 1024-byte chunks.
		if (isExternalMounted()) {
			// 创建一个文件
			File file = new File(filePath);
			// 判断文件存不存在或者类型
			if (file.exists() && file.isFile()) {
				FileInputStream fis = null;
				ByteArrayOutputStream bos = null;
				try {
					fis = new FileInputStream(file);
					bos = new ByteArrayOutputStream();
					// 创建一个字节数组
					byte[] buffer = new byte[1024];
					// 循环读取
					int len = -1;
					while ((len = fis.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					result = bos.toByteArray();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// 关闭流
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
		return result;
	}

	public void writeDataToSdCard(byte[] data, String filePath) {
		// mouted表示的是把存储卡挂载好
		if (isExternalMounted()) {
			// The target always lies inside Common.Config.IMG_ROOT, which is created on demand,
			// and filePath is treated as a name relative to it.
			File dir = new File(Common.Config.IMG_ROOT);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// An existing regular file is left as it is, so this never overwrites; failures are
			// only printed.
			File file = new File(dir + File.separator + filePath);
			// 判断文件存不存在，或者是不是一个文件夹
			if (!file.exists() || file.isDirectory()) {
				// 保存文件
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write(data);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
							System.out.println("write success");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	/**
	 * 递归获取文件或目录下所有文件的路径，文件不存在时返回null
	 * @param file
	 * @return
	 */
	public List<String> getAllFile(File file){
		// Returns a flat list of absolute paths: a file gives itself, a directory gives the files
		// of all its subdirectories, and an unlistable directory gives an empty list. Missing
		// paths, and paths that are neither a file nor a directory, give null.
		List<String> lst = null;
		if(file.exists()){
			lst = new ArrayList<String>();
			if(file.exists() && file.isFile()){
				lst.add(file.getAbsolutePath());
			}else if(file.isDirectory()){
				File[] files = file.listFiles();
				if(files != null){
					for(File f:files){
						List<String> sub = getAllFile(f);
						if(sub != null){
							lst.addAll(sub);
						}
					}
				}
			}else{
				lst = null;
			}
		}
		return lst;
	}
}
