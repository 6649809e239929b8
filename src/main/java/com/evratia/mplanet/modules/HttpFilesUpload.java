/*
 * Reads each given file fully into memory on the background thread, then hands the names and
 * contents to an HttpDataUpload that sends them and handles the reply. The result string goes back
 * through that same object on the UI thread.
 */
package com.evratia.mplanet.modules;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * <pre>
 * 선택한 파일들을 multipart 형식으로 서버에 업로드하는 클래스
 * </pre>
 */
public class HttpFilesUpload extends AsyncTask<String, Void, String> {

	// upload : 전송과 callback 처리는 HttpDataUpload 와 공용
	private HttpDataUpload upload = null;

	public HttpFilesUpload(WebView webView, String url, Properties properties, String callbackFunc) {
		this.upload = new HttpDataUpload(webView, url, properties, callbackFunc);
	}

	@Override
	protected String doInBackground(String... filePaths) {
		// Parallel lists: entry i of fileNames names the bytes at entry i of datas.
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<byte[]> datas = new ArrayList<byte[]>();

		try {
			for (String filePath : filePaths) {
				File file = new File(filePath);
				fileNames.add(file.getName());
				datas.add(Util.readAll(new FileInputStream(file)));
			}
		} catch (IOException e) {
			// 파일을 읽는 중 문제가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "IOException : " + e.getMessage());

			// One unreadable file aborts the whole upload, and null is passed on to onPostExecute.
			return null;
		}

		return upload.upload(fileNames, datas);
	}

	@Override
	protected void onPostExecute(String result) {
		upload.onPostExecute(result);
	}
}
