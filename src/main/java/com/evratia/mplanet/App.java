/*
 * At process start, picks a working folder named after the app_name string resource, on external
 * storage when it is mounted or under the system root otherwise. It creates that folder, or
 * deletes the files already in it, then creates a database directory under the app's private data
 * path. It finally builds a single DatabaseOpenHelper, given the working folder path, that other
 * code reaches through getDbHelper.
 */
package com.evratia.mplanet;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Environment;

import com.evratia.mplanet.common.DatabaseOpenHelper;

import java.io.File;

public class App extends Application {
	private DatabaseOpenHelper dbHelper = null;

	@SuppressLint("SdCardPath")
	@Override
	public void onCreate() {
		String sdcard = Environment.getExternalStorageState();
		String path = null;
		String dbpath = null;
		if (!sdcard.equals(Environment.MEDIA_MOUNTED))// 存储卡是否存在
			path = Environment.getRootDirectory().getAbsolutePath();
		else
			path = Environment.getExternalStorageDirectory().getAbsolutePath();

		path += "/"
				+ getString(getResources().getIdentifier("app_name", "string",
						getPackageName()));

		File filePath = new File(path);
		// 文件夹已存在时，删除其中的文件

		if (!filePath.isFile()) {
			if (!filePath.exists()) {
				filePath.mkdirs();
			} else {
				// Only direct children are deleted; a subfolder that still holds files fails to
				// delete and stays.
				File[] childFile = new File(path).listFiles();
				for (int i = 0; i < childFile.length; i++)
					childFile[i].delete();
			}
		}
		// 应用私有目录
		dbpath = "/data/data/"
				+ getString(getResources().getIdentifier("app_package",
						"string", getPackageName())) + "/database";

		File dbFilePath = new File(dbpath);
		if (!dbFilePath.exists()) {
			dbFilePath.mkdirs();
		}

		// Built before super.onCreate runs; getDbHelper returns null until this line has run.
		dbHelper = new DatabaseOpenHelper(
				this,
				getString(getResources().getIdentifier("database_file_name",
						"string", getPackageName())), null, path);
		super.onCreate();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public void onTerminate() {

		super.onTerminate();
	}

	public DatabaseOpenHelper getDbHelper() {
		return dbHelper;
	}
}
