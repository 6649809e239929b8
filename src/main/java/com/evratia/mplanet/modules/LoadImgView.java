package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.common.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * <pre>
 * 미리보기용 이미지를 로딩 후 실행시키는 클래스
 * </pre>
 */
public class LoadImgView extends AsyncTask<JSONObject, Void, Bitmap> {
	private static final String TAG = LoadImgView.class.getSimpleName();

	// Activity : 현재 Activity 정보
	// webView : 현재 WebView 정보
	// fileNm : 전달 받은 파일 정보
	// callbackFunc : 실행 이후 Callback 함수 정보
	private Activity activity = null;
	private WebView webView = null;
	private String fileNm = null;
	/**
	 * fileNm and callbackFunc are set in doInBackground and read in onPostExecute, so
	 * onPostExecute depends on that step having reached them.
	 */
	private String callbackFunc = null;

	public LoadImgView(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected Bitmap doInBackground(JSONObject... parameters) {
		// 파라미터로 넘겨받은 data 정보 확인
		JSONObject parameter = parameters[0];

		// 이미지 다운로드를 임시로 저장할 bitmap 선언
		Bitmap bitmap = null;

		// A missing "callback" key throws before the download starts, leaving bitmap null so
		// nothing is saved or called back.
		try {

			// 파라미터 url 확인
			String fileUrl = parameter.getString("url");

			// url에서 파일명만 가져오는 처리
			fileNm = getFileName(fileUrl);

			// Callback 함수가 정의되어 있을 경우 정보 확인
			callbackFunc = parameter.getString("callback");

			// 이미지 다운로드를 위한 http 연결
			bitmap = Util.connectionForImg(fileUrl);

		} catch (Exception e) {
			// 다운로드 연결 중 문제가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "Exception : " + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : URL에서 파일명만 가져오는 massage 메소드
	 * 2. 처리내용 : URL에 대해서 파일명만 substring 처리하여 return
	 * </pre>
	 * 
	 * @Method Name : getFileName
	 * @param fileUrl
	 *            : 처리할 파일 URL
	 * @return String : 파일 명
	 */
	private String getFileName(String fileUrl) {
		return fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		// 이미지를 받지 못한 경우 저장과 callback 처리 skip
		if (result == null) {
			// A null bitmap from a failed download skips both the save and the callback.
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

		// 지정한 파일명으로 bitmap 파일을 저장하는 stream 지정
		path += "/" + fileNm;
		// The file keeps the URL's name and extension but always holds JPEG data; for example
		// a.png is written as JPEG.
		try {

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
			// A quality of 100 asks for the least lossy JPEG; a write failure is only logged, and
			// the callback below still gets the path.
			result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException fe) {
			// 저장 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(TAG, "FileNotFoundException : " + fe.getMessage());
		} catch (IOException ie) {
			// 저장 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(TAG, "IOException : " + ie.getMessage());
		}

		// 저장한 이미지를 호출한 webview callback 함수로 리턴 처리
		webView.loadUrl("javascript:" + callbackFunc + "('file://" + path + "');");
	}
}
