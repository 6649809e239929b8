/*
 * Starts camera or gallery capture for the web page and later uploads the chosen media with the
 * page's parameters. execute reads url, callback, data and type from the JSON and stores them in
 * static fields. It then starts CameraActivity or GalleryActivity for a result. The static
 * fileUpload and dataUpload read those same fields, so execute must have succeeded first. A later
 * execute replaces the fields any pending upload will use. Both uploads copy data into Properties
 * and start HttpFilesUpload or HttpDataUpload with the stored WebView, url and callback.
 */
package com.evratia.mplanet.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.activity.CameraActivity;
import com.evratia.mplanet.activity.GalleryActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 카메라, 갤러리 호출 및 선택한 미디어의 업로드를 담당하는 클래스
 * </pre>
 */
public class MediaAccess {

	// activity : 현재 Activity 정보
	// webView : 현재 WebView 정보
	// url : 파라미터를 전달받을 서버 주소
	// callbackFunc : webview 환경의 callback function
	// data : 부가 적으로 넘길 표준 parameter 정보
	private Activity activity = null;
	/**
	 * These fields are static so the static upload methods can reach them; every new MediaAccess
	 * replaces webView.
	 */
	private static WebView webView = null;
	private static String url = null;
	private static String callbackFunc = null;
	private static JSONObject data = null;

	public MediaAccess(Activity activity, WebView webView) {
		this.activity = activity;
		MediaAccess.webView = webView;
	}

	public void execute(JSONObject parameter) {

		// type : 사진, 동영상 구분 값
		String type = null;
		// All four keys are required; because the fields are assigned in order, a missing "type"
		// still leaves url, callbackFunc and data replaced.
		try {

			// 파라미터 데이터 확인
			url = parameter.getString("url");
			callbackFunc = parameter.getString("callback");
			data = parameter.getJSONObject("data");
			type = parameter.getString("type");

		} catch (JSONException e) {
			// JSON 파싱 오류 시 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "JSONException : " + e.getMessage());

			// alert 창 호출
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			// The title and button text come from string resources looked up by name, CT00004 and
			// CBT00001.
			alert.setTitle(activity.getString(activity.getResources().getIdentifier("CT00004", "string", activity.getPackageName())));
			alert.setMessage("JSONException : " + e.getMessage());
			alert.setNeutralButton(activity.getString(activity.getResources().getIdentifier("CBT00001", "string", activity.getPackageName())), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			alert.show();

			return;
		}

		// "I" opens the camera, "V" opens the gallery for video, and any other value opens the
		// gallery for images; the gallery also gets the type as an extra.
		if (type.equals("I")) {// 카메라 액션 처리
			Intent intent = new Intent(activity, CameraActivity.class);
			activity.startActivityForResult(intent, MainActivity.TAKE_CAMERA_IMAGE);
		} else {// 갤러리 액션 처리
			Intent intent = new Intent(activity, GalleryActivity.class);
			intent.putExtra("type", type);
			if (type.equals("V")) {// 동영상 처리
				activity.startActivityForResult(intent, MainActivity.TAKE_GALLERY_VIDEO);
			} else {// 이미지 처리
				activity.startActivityForResult(intent, MainActivity.TAKE_GALLERY_IMAGE);
			}
		}
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : File 업로드를 처리하는 massage 메소드
	 * 2. 처리내용 : 설정된 파일을 지정된 data와 함께 업로드 처리
	 * </pre>
	 * 
	 * @Method Name : fileUpload
	 * @param filePaths
	 *            : 전송할 filePath 정보
	 * @return void
	 */
	public static void fileUpload(String[] filePaths) {
		// Each value in data is read as a string and stored under its key, becoming a text part of
		// the upload.
		Properties properties = new Properties();

		try {

			// 지정된 parameter 로 확인
			Iterator<String> dataKeys = data.keys();
			while (dataKeys.hasNext()) {
				String key = dataKeys.next();
				properties.put(key, data.getString(key));
			}

			// 파일 업로드
			HttpFilesUpload httpFilesUpload = new HttpFilesUpload(webView, url, properties, callbackFunc);
			// Starts the file upload task with the stored WebView, URL and callback.
			httpFilesUpload.execute(filePaths);
		} catch (JSONException e) {
			// 파라미터 파싱 확인 중 오류가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(MediaAccess.class.getName(), "JSONException : " + e.getMessage());
		}
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : 바이트 데이터 업로드를 처리하는 massage 메소드
	 * 2. 처리내용 : 전달받은 바이트 데이터를 지정된 data와 함께 업로드 처리
	 * </pre>
	 * 
	 * @Method Name : dataUpload
	 * @param datas
	 *            : 전송할 바이트 데이터 정보
	 * @return void
	 */
	public static void dataUpload(ArrayList<byte[]> datas) {
		// Builds the same parameter set as fileUpload.
		Properties properties = new Properties();

		try {

			// 지정된 parameter 로 확인
			Iterator<String> dataKeys = data.keys();
			while (dataKeys.hasNext()) {
				String key = dataKeys.next();
				properties.put(key, data.getString(key));
			}

			// 데이터 업로드
			HttpDataUpload httpDataUpload = new HttpDataUpload(webView, url, properties, callbackFunc);
			// HttpDataUpload reads the list as its first argument and names the parts photo_0.png,
			// photo_1.png and so on.
			httpDataUpload.execute(datas);
		} catch (JSONException e) {
			// 파라미터 파싱 확인 중 오류가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(MediaAccess.class.getName(), "JSONException : " + e.getMessage());
		}
	}
}
