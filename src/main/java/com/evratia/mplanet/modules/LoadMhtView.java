package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.common.MHTUtil;
import com.evratia.mplanet.common.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * <pre>
 * 미리보기용 mht 파일을 로딩 후 html 형태로 변경시키는 클래스
 * </pre>
 */
public class LoadMhtView extends AsyncTask<JSONObject, Void, String> {
	private static final String TAG = LoadMhtView.class.getSimpleName();

	// Activity : 현재 Activity 정보
	// webView : 현재 WebView 정보
	// callbackFunc : 실행 이후 Callback 함수 정보
	private Activity activity = null;
	private WebView webView = null;
	/**
	 * Set in doInBackground and read in onPostExecute.
	 */
	private String callbackFunc = null;

	public LoadMhtView(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected String doInBackground(JSONObject... parameters) {

		// 파라미터로 넘겨받은 data 정보 확인
		JSONObject parameter = parameters[0];

		// 파일 다운로드를 임시로 저장할 String 선언
		String mhtData = null;

		try {

			// 파라미터 url 확인
			String mhtUrl = parameter.getString("url");

			// Callback 함수가 정의되어 있을 경우 정보 확인
			callbackFunc = parameter.getString("callback");

			// 파일 다운로드를 위한 http 연결
			mhtData = Util.connectionForMht(mhtUrl);

		} catch (Exception e) {
			// 다운로드 연결 중 문제가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "Exception : " + e.getMessage());
		}

		// Null when the URL or callback is missing or the fetch fails, which makes onPostExecute
		// do nothing.
		return mhtData;
	}

	@Override
	protected void onPostExecute(String result) {

		// 파일을 받지 못한 경우 저장과 callback 처리 skip
		if (result == null) {
			// No content means no file, no conversion and no callback.
			return;
		}

		// 외장 메모리 상태 검사 후 path 지정
		String sdcard = Environment.getExternalStorageState();
		String path = "";

		if (!sdcard.equals(Environment.MEDIA_MOUNTED)) {// 내부 메모리
			path = Environment.getRootDirectory().getAbsolutePath();
		} else {// 외부 메모리
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// App cache 파일 저장을 위한 path 지정 처리
		path += "/" + activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName()));
		File dirPath = new File(path);
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}

		// 지정한 파일명으로 파일을 저장하는 stream 지정
		path += "/" + "temp.mht";
		// Every run writes to the same temp.mht, replacing the previous content.
		try {

			// OutputStreamWriter is built without a charset, so the text is encoded with the
			// platform default.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));
			bw.write(result);
			bw.flush();
			bw.close();
		} catch (FileNotFoundException fe) {
			// 저장 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(TAG, "FileNotFoundException : " + fe.getMessage());
		} catch (IOException ie) {
			// 저장 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(TAG, "IOException : " + ie.getMessage());
		}

		// mht 파일을 html 로 변환하는 라이브러리 호출
		String converterPath = null;

		try {
			// The converter reads the saved temp.mht; if it throws, the callback is never called.
			converterPath = MHTUtil.exportHtml(path);
		} catch (Exception e) {
			Log.e(TAG, "Exception : " + e.getMessage());

			return;
		}

		webView.loadUrl("javascript:" + callbackFunc + "('file://" + converterPath + "');");

	}

}
